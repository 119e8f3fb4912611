/*
 * A form item that shows text choices as buttons inside one RadioGroup view: check boxes in mode
 * 2, radio buttons in modes 1 and 4. Each appended item is wired to the shared CheckListener, so
 * any change is reported to the owning form. Selections are read back into a boolean array or set
 * by index, and the group's child count is the item count.
 */
package com.jalrorel.game.absolute_tris_;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class ChoiceGroup extends FormItem {
   private int selectionMode = 0;
   private RadioGroup group;
   private CheckListener listener;

   public ChoiceGroup(String title, int type) {
      this(title, type, new String[0], null);
   }

   private ChoiceGroup(String title, int selectionMode, String[] items, GameImage[] icons) {
      this.group = new RadioGroup(AppCtrl.context);
      this.listener = new CheckListener(this);
      TextFont.getDefault();
      // Only modes 1, 2 and 4 are accepted, and any other mode throws before any item is added.
      if(selectionMode != 1 && selectionMode != 2 && selectionMode != 4) {
         throw new IllegalArgumentException();
      } else {
         this.selectionMode = selectionMode;

         for(int index = 0; index < items.length; ++index) {
            this.appendItem(items[index], null);
         }

         this.setTitle(title);
         this.setCustomView(this.group);
      }
   }

   public final int getItemCount() {
      return this.group.getChildCount();
   }

   public final int appendItem(String text, GameImage image) {
      // New items always go after the last child, so the returned index is that position, e.g. 0
      // for the first item.
      int position = this.group.getChildCount();
      CompoundButton button;
      if(text == null) {
         throw new NullPointerException();
      } else if(position < 0 || position > this.group.getChildCount()) {
         throw new IndexOutOfBoundsException();
      } else {
         if(this.selectionMode == 2) {
            button = new CheckBox(AppCtrl.context);
         } else {
            button = new RadioButton(AppCtrl.context);
         }

         button.setText(text);
         button.setOnCheckedChangeListener(this.listener);
         this.group.addView(button, position);
         return this.group.getChildCount() - 1;
      }
   }

   /**
    * Fills flags with each button's checked state and returns how many are checked, and sets
    * entries past the item count to false. E.g. with 3 items, only the second checked and a 5-long
    * array, the result is {false, true, false, false, false} and the return is 1.
    */
   public final int getSelectedFlags(boolean[] flags) {
      int selected = 0;
      if(flags == null) {
         throw new NullPointerException();
      } else if(flags.length < this.group.getChildCount()) {
         throw new IllegalArgumentException();
      } else {
         int count = this.group.getChildCount();

         for(int index = 0; index < flags.length; ++index) {
            if(index < count) {
               if(index < 0 || index >= this.group.getChildCount()) {
                  throw new IndexOutOfBoundsException();
               }

               // The assignment stores the state, and a true value is counted and skips the reset
               // below.
               if((flags[index] = ((CompoundButton)this.group.getChildAt(index)).isChecked()) == true) {
                  ++selected;
                  continue;
               }
            }

            flags[index] = false;
         }

         return selected;
      }
   }

   /**
    * A change of state fires the shared listener and so notifies the form.
    */
   public final void setSelectedIndex(int index, boolean value) {
      if(index < 0 || index >= this.group.getChildCount()) {
         throw new IndexOutOfBoundsException();
      } else {
         ((CompoundButton)this.group.getChildAt(index)).setChecked(value);
      }
   }
}
