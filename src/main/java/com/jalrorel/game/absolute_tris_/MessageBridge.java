/*
 * Asks AppCtrl.handler to show or hide the ad banner by sending it AD_SHOW or AD_HIDE through a
 * Messenger. activate sends only when not already active and always returns true; deactivate
 * always sends. The handler is created in AppCtrl.onCreate and must exist first.
 */
package com.jalrorel.game.absolute_tris_;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class MessageBridge {
    private static boolean active = false;

    private static void sendMessage(int what) {
        Message message = new Message();
        message.what = what;
        Messenger messenger = new Messenger(AppCtrl.handler);
        try {
            messenger.send(message);
            return;
        }
        catch (RemoteException e) {
            return;
        }
    }

    public static boolean activate() {
        if (!active) {
            MessageBridge.sendMessage(AppCtrl.AD_SHOW);
            active = true;
        }
        return true;
    }

    public static void deactivate() {
        MessageBridge.sendMessage(AppCtrl.AD_HIDE);
        active = false;
    }
}
