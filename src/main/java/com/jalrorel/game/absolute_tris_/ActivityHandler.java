/*
 * Routes messages handled by this Handler on the thread whose looper it was created on to
 * AppCtrl's static ad-banner methods, and ignores other message codes.
 */
package com.jalrorel.game.absolute_tris_;

import android.os.Handler;
import android.os.Message;

final class ActivityHandler extends Handler {
   ActivityHandler(AppCtrl ctrl) {
   }

   // Message 0 shows the ad banner, 1 hides it.
   @Override
   public final void handleMessage(Message msg) {
      switch(msg.what) {
      case AppCtrl.AD_SHOW:
         AppCtrl.showAdSense();
         return;
      case AppCtrl.AD_HIDE:
         AppCtrl.hideAdSense();
         return;
      default:
      }
   }
}
