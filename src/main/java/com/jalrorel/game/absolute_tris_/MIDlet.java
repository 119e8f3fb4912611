/*
 * Base for the game's MIDlet-style entry class. The state starts at 0, and setState maps 1 to
 * startApp and 2 to pauseApp, calling them only when the state actually changes. Static helpers
 * read the package's version data and open a URL with a browsable VIEW intent.
 */
package com.jalrorel.game.absolute_tris_;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public abstract class MIDlet {
    private int state = 0;

    protected MIDlet() {
    }

    /**
     * "MIDlet-Version" and "versionName" return versionName, and "versionCode" returns the number
     * as text; any other key, or a package that cannot be found, returns null.
     */
    public static String appProperty(String key) {
        String value = null;
        try {
            PackageInfo packageInfo = AppCtrl.context.getPackageManager().getPackageInfo(AppCtrl.context.getPackageName(), 0);
            if (key.equals("MIDlet-Version") || key.equals("versionName")) {
                value = packageInfo.versionName;
            } else if (key.equals("versionCode")) {
                value = packageInfo.versionCode + "";
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            return value;
        }
        return value;
    }

    /**
     * Launch errors are caught instead of being thrown to the caller.
     */
    public static boolean platformRequest(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setData(Uri.parse(url));
            AppCtrl.context.startActivity(intent);
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    protected abstract void startApp();

    /**
     * Repeating the current state does nothing, so a second pause does not call pauseApp again;
     * values other than 1 and 2 are only recorded.
     */
    protected final void setState(int newState) {
        if (newState == this.state) {
            return;
        }
        // the new state is recorded even when the callback throws
        try {
            switch (newState) {
                case 1: {
                    this.startApp();
                    break;
                }
                case 2: {
                    this.pauseApp();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        finally {
            this.state = newState;
        }
    }

    protected abstract void destroyApp();

    protected abstract void pauseApp();
}
