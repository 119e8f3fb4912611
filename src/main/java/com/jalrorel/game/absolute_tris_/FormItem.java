/*
 * Base of form items. Each item owns a vertical LinearLayout, tagged with the item, holding an
 * optional title TextView at index 0 followed by at most one custom view. setTitle adds or removes
 * the title, setCustomView fills the slot after it, and notifyOwner reports changes to the owning
 * dialog's parent form. Alignment bits are turned into Android gravity for text children.
 */
package com.jalrorel.game.absolute_tris_;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public abstract class FormItem {
    protected DialogForm owner = null;
    /**
     * The views are built while the item is constructed, so AppCtrl.context must already be set.
     */
    private LinearLayout container = new LinearLayout(AppCtrl.context);
    private TextView titleView = new TextView(AppCtrl.context);
    private int alignment = 0;
    private int gravityBits = 0;

    protected FormItem() {
        new Vector();
        this.container.setTag(this);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setGravity(Gravity.TOP);
        this.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.applyAlignment(this.alignment);
    }

    /**
     * Bit 1 takes priority over bit 2, and bit 16 over bit 32: 33 (1|32) gives LEFT|BOTTOM. Only
     * TextView children present at the time of the call are updated.
     */
    private void applyAlignment(int alignmentBits) {
        this.alignment = alignmentBits;
        this.gravityBits = 0;
        if ((this.alignment & 1) != 0) {
            this.gravityBits |= Gravity.LEFT;
        } else if ((this.alignment & 2) != 0) {
            this.gravityBits |= Gravity.RIGHT;
        } else if ((this.alignment & 3) != 0) {
            this.gravityBits |= Gravity.CENTER_HORIZONTAL;
        }
        if ((this.alignment & 16) != 0) {
            this.gravityBits |= Gravity.TOP;
        } else if ((this.alignment & 32) != 0) {
            this.gravityBits |= Gravity.BOTTOM;
        } else if ((this.alignment & 48) != 0) {
            this.gravityBits |= Gravity.CENTER_VERTICAL;
        }
        int count = this.container.getChildCount();
        int index = 0;
        while (index < count) {
            View view = this.container.getChildAt(index);
            if (view != null && view instanceof TextView) {
                ((TextView)view).setGravity(this.gravityBits);
            }
            ++index;
        }
    }

    /**
     * The slot is 1 when the title is shown and 0 otherwise. If the slot is already filled, a
     * different view replaces the old one and the same view is left alone; if it is empty, the
     * view is simply inserted.
     */
    protected final void setCustomView(View view) {
        int slot = this.container.getChildAt(0) == this.titleView ? 1 : 0;
        if (this.container.getChildCount() == slot + 1) {
            if (this.container.getChildAt(slot) == view) {
                return;
            }
            this.container.removeViewAt(slot);
        }
        this.container.addView(view, slot);
    }

    /**
     * Throws IllegalStateException when the owner is a NullListener. A null title removes the
     * title view, and a non-null title makes sure it is the first child.
     */
    public final void setTitle(String title) {
        if (this.owner != null && this.owner instanceof NullListener) {
            throw new IllegalStateException();
        }
        this.titleView.setText(title);
        if (title == null && this.container.getChildAt(0) == this.titleView) {
            this.container.removeViewAt(0);
            return;
        }
        if (title != null && this.container.getChildAt(0) != this.titleView) {
            this.container.addView(this.titleView, 0);
            return;
        }
    }

    protected final View getContainer() {
        return this.container;
    }

    /**
     * Does nothing if there is no owner or the owner has no parentForm.
     */
    public final void notifyOwner() {
        if (this.owner != null && this.owner.parentForm != null) {
            this.owner.parentForm.onItemChanged(this);
        }
    }
}
