/*
 * Forwards each checked-state change of any button in a ChoiceGroup to that group's notifyOwner,
 * so one listener instance serves every button.
 */
package com.jalrorel.game.absolute_tris_;

import android.widget.CompoundButton;

final class CheckListener implements CompoundButton.OnCheckedChangeListener {
   private ChoiceGroup owner;

   CheckListener(ChoiceGroup owner) {
      this(owner, (byte)0);
   }

   private CheckListener(ChoiceGroup owner, byte unused) {
      this.owner = owner;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      this.owner.notifyOwner();
   }
}
