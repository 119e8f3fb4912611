package com.jalrorel.game.absolute_tris_;

import android.widget.TextView;

/**
 * The class implements a non-interactive label item.
 */
public final class TextLabel extends FormItem
{
    private TextView label = new TextView(AppCtrl.context);


    /**
     * Creates a new label item with the specified title and text.
     * @param aTitle Item title to write in form.
     * @param aLabel The label
     */
    public TextLabel(final String aTitle, final String aLabel)
    {
        this(aTitle, aLabel, 0);
    }

    /**
     * Creates a new label item with the specified title and text.
     * @param aTitle Item title to write in form.
     * @param aLabel The label
     */
    private TextLabel(final String aTitle, final String aLabel, final int style)
    {
        // Called only for its effect; the return value is discarded.
        TextFont.getDefault();
        setTitle(aTitle);
        setLabel(aLabel);
        setCustomView(label);
    }


    /**
     * Sets the text contents of this label item.
     * @param aLabel The label
     */
    public final void setLabel(final String aLabel)
    {
        label.setText(aLabel);
        // Tells the owning form that the item changed.
        notifyOwner();
    }

}
