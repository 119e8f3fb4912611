package com.jalrorel.game.absolute_tris_;

public abstract class GameCanvas extends Displayable {
   // Android D-pad key codes paired with game actions
   private final int[][] keyActions = new int[][]{{19, 1}, {20, 6}, {21, 2}, {22, 5}, {23, 8}};

   protected GameCanvas() {
   }

   protected void onResume() {
   }

   protected void onKeyPressed(int keyCode) {
   }

   protected void onPointerPressed(int x, int y) {
   }

   protected abstract void processEvent(GameGraphics graphics);

   public final int mapKeyToAction(int keyCode) {
      for(int index = 0; index < this.keyActions.length; ++index) {
         if(this.keyActions[index][0] == keyCode) {
            return this.keyActions[index][1];
         }
      }
      return 0;
   }

   public final void showScreen() {
      if(AppCtrl.midletview != null) {
         AppCtrl.midletview.pushScreen(this);
      }

   }

   protected void onPointerReleased(int x, int y) {
   }

   protected void onUpdate() {
   }

   protected void onPointerDragged(int x, int y) {
   }

   protected void onPause() {
   }

   @Override
   public final int getWidth() {
      return AppCtrl.midletview == null?0:AppCtrl.midletview.b;
   }

   @Override
   public final int getHeight() {
      return AppCtrl.midletview == null?0:AppCtrl.midletview.c;
   }

   @Override
   protected final void showNotify() {
      this.onUpdate();
   }

   @Override
   protected final void hideNotify() {
      this.onPause();
   }
}
