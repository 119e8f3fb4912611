/*
 * Switches which Displayable is current in AppCtrl, telling the old one it is hidden before the
 * new one is shown. The constructor fetches the system vibrator once, storing it in a static field
 * for all instances.
 */
package com.jalrorel.game.absolute_tris_;

import android.content.Context;
import android.os.Vibrator;

public final class DisplayManager {
    private static DisplayManager instance = null;
    private static Vibrator vibrator = null;

    public DisplayManager() {
        if (vibrator == null) {
            vibrator = (Vibrator) AppCtrl.context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public static DisplayManager getInstance() {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    public final void setDisplayable(Displayable d) {
        synchronized (this) {
            if (AppCtrl.currentDisplayable != null) {
                AppCtrl.currentDisplayable.hideNotify();
            }
            AppCtrl.currentDisplayable = d;
            // currentCanvas changes only for a GameCanvas, so showing another Displayable or null
            // leaves the last canvas in place.
            if (d != null && (d instanceof GameCanvas)) {
                AppCtrl.currentCanvas = (GameCanvas) d;
            }
            if (AppCtrl.currentDisplayable != null) {
                AppCtrl.currentDisplayable.showNotify();
            }
        }
    }
}
