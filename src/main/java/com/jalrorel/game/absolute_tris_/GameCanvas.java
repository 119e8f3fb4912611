/*
 * Base for game screens drawn through the shared view in AppCtrl.midletview. Subclasses implement
 * paint and override the empty input and visibility hooks they need. The canvas maps D-pad key
 * codes to game action numbers and reports the view's size, which is 0 while no view exists. When
 * shown, it pushes itself onto the screen stack, and showNotify and hideNotify forward to onShow
 * and onHide.
 */
package com.jalrorel.game.absolute_tris_;

import android.view.KeyEvent;

public abstract class GameCanvas extends Displayable {
   // Android D-pad key codes paired with game actions
   private final int[][] keyActions = new int[][]{{KeyEvent.KEYCODE_DPAD_UP, 1}, {KeyEvent.KEYCODE_DPAD_DOWN, 6},
         {KeyEvent.KEYCODE_DPAD_LEFT, 2}, {KeyEvent.KEYCODE_DPAD_RIGHT, 5}, {KeyEvent.KEYCODE_DPAD_CENTER, 8}};

   protected GameCanvas() {
   }

   protected void keyReleased() {
   }

   protected void keyPressed(int keyCode) {
   }

   protected void pointerPressed(int x, int y) {
   }

   protected abstract void paint(AbstractGraphics graphics);

   /**
    * Scans the pairs in order, so DPAD_LEFT gives 2, and an unmapped key such as the back key
    * gives 0.
    */
   public final int getGameAction(int keyCode) {
      for(int index = 0; index < this.keyActions.length; ++index) {
         if(this.keyActions[index][0] == keyCode) {
            return this.keyActions[index][1];
         }
      }
      return 0;
   }

   // Draws one frame of this canvas through the game view.
   public final void repaint() {
      AppCtrl.midletview.render(this);
   }

   public final void showScreen() {
      // Without a view the call does nothing, so a canvas shown before the view exists is never
      // pushed.
      if(AppCtrl.midletview != null) {
         GameScreen.pushScreen(this);
      }

   }

   protected void pointerReleased(int x, int y) {
   }

   protected void onShow() {
   }

   protected void pointerDragged(int x, int y) {
   }

   protected void onHide() {
   }

   @Override
   public final int getWidth() {
      return AppCtrl.midletview == null?0:AppCtrl.midletview.width;
   }

   @Override
   public final int getHeight() {
      return AppCtrl.midletview == null?0:AppCtrl.midletview.height;
   }

   @Override
   protected final void showNotify() {
      this.onShow();
   }

   @Override
   protected final void hideNotify() {
      this.onHide();
   }
}
