package com.jalrorel.game.absolute_tris_;

import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Vector;

/**
 * The class implements an input TextField item.
 * It provides text editing according to input constraints, such as
 * e-mail address, phone number, numbers or plain text.
 */
public final class TextField extends FormItem
{
    /** The text editor. */
    protected volatile EditText editText = null;
    /** Contact picker ("..."). */
    protected Button pickButton = null;

    private int maxLength = 0;
    private int inputFlags = 0;
    private TextFieldListener watcher = new TextFieldListener(this);

    /**
     * Creates a new TextField object with the given label, initial contents,
     * maximum size in characters, and constraints.
     * The low 16 bits of the constraints select the input type (0 text,
     * 1 e-mail address, 2 signed number, 3 phone number with contact picker,
     * 4 URI, 5 signed decimal number); the high bits add a password mask
     * (0x10000), make the field uneditable (0x20000), capitalize words
     * (0x100000) or capitalize sentences (0x200000).
     * @param label Title of TextField item to place into form.
     * @param text Initial input value. Can be null.
     * @param maxSize Maximum size text that can be stored in this TextField
     * @param constraints Input flags
     * @throws java.lang.IllegalArgumentException if maxSize is zero or less
     * @throws java.lang.IllegalArgumentException if the text parameter is longer
     * than the specified constraint 'maxSize' parameter
     */
    public TextField(String label, String text, int maxSize, int constraints)
    {
        // A null text passes this check; it only has to be shorter than maxSize when it is
        // present.
        if (maxSize <= 0 || text != null && text.length() > maxSize)
            throw new IllegalArgumentException();

        // Must come before the editText uses below, because the EditText is built on the UI
        // thread.
        createEditText();
        setTitle(label);
        editText.setText(text);
        editText.addTextChangedListener(watcher);
        maxLength = maxSize;
        inputFlags = constraints;

        setupView();
    }

    private void setupView()
    {
        View actualEditor;

        Vector filters = new Vector();

        // LENGTH FILTER
        filters.addElement(new InputFilter.LengthFilter(maxLength));

        // TYPE FILTER
        int inputType = 0;
        switch (inputFlags & 0xFFFF)
        {
            case 0: // text
                inputType = InputType.TYPE_CLASS_TEXT;
                actualEditor = editText;
                break;
            case 1: // e-mail address
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                actualEditor = editText;
                break;
            case 2: // signed number
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                actualEditor = editText;
                break;
            case 3: // phone number, with a contact picker button
            {
                LinearLayout editPanel = new LinearLayout(AppCtrl.context);
                actualEditor = editPanel;
                editPanel.setOrientation(LinearLayout.HORIZONTAL);

                editPanel.addView(editText, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

                if (pickButton == null)
                {
                    pickButton = new Button(AppCtrl.context);
                    pickButton.setText(" . . . ");
                    pickButton.setOnClickListener(watcher);
                }

                editPanel.addView(pickButton, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                // The phone case sets no actualEditor of its own; the panel holds both the editor
                // and the picker button.
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            }
            case 4: // URI
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                actualEditor = editText;
                break;
            case 5: // signed decimal number
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                actualEditor = editText;
                break;
            default:
                inputType = InputType.TYPE_CLASS_TEXT;
                actualEditor = editText;
                break;
        }

        // ADDITIONAL FLAGS
        if ((inputFlags & 0x10000) != 0)
            inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;

        boolean editable = (inputFlags & 0x20000) == 0;

        if ((inputFlags & 0x100000) != 0)
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        if ((inputFlags & 0x200000) != 0)
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

        // APPLY FILTERS
        InputFilter[] filterArray = new InputFilter[filters.size()];
        for (int i = 0; i < filterArray.length; ++i)
            filterArray[i] = (InputFilter) filters.elementAt(i);

        editText.setFilters(filterArray);
        // An uneditable field is disabled, not merely made read-only.
        editText.setEnabled(editable);
        editText.setInputType(inputType);

        // The custom view is the panel for phone input and the bare editor for the rest.
        setCustomView(actualEditor);
    }

    private final void createEditText()
    {
        // Blocks the calling thread until the UI thread has created the editor; calling this on
        // the UI thread itself would never return.
        AppCtrl.context.runOnUiThread(new TextFieldInitializer(this));

        while (editText == null) // wait for init action to complete
            SystemClock.sleep(20L);
    }

    /**
     * Returns the current contents of the TextField.
     * @return contents of TextField
     */
    public final String getValue()
    {
        return editText.getText().toString();
    }

    /**
     * Sets the contents of the TextField to the specified string,
     * replacing the existing contents, if any.
     * @throws java.lang.IllegalArgumentException if length of parameter
     * is greater than the maximum size.
     * @param text String to be placed into text input area
     */
    public final void setValue(String text)
    {
        if (text != null && text.length() > maxLength)
            throw new IllegalArgumentException();

        // A null text passes the check here.
        editText.setText(text);
    }
}
