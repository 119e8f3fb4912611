/*
 * Game entry point. The constructor creates the screen and controller, then starts a loop thread
 * that waits until startApp sets started. The loop refreshes the display until graphics exist,
 * runs initGame once, then alternates update and refresh no more often than once per 40 ms while
 * started stays true. After the loop ends, scores are saved and the activity is finished through
 * AppCtrl.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.InputStream;

public class Main
extends MIDlet
implements Runnable {
    static Main instance;
    public static GameScreen display;
    private static Thread gameThread;
    public static boolean started;
    public static long currentTime;

    static {
        started = false;
        currentTime = 0L;
    }

    /**
     * The thread is started last, after display and the controller exist.
     */
    public Main() {
        instance = this;
        display = new GameScreen();
        gameThread = new Thread(this);
        new GameController();
        gameThread.start();
    }

    public static final void sleep(long millis) {
        try {
            Thread.sleep(millis);
            return;
        }
        catch (InterruptedException e) {
            return;
        }
    }

    public static final InputStream getResource(String path) {
        return AppCtrl.getResourceAsStream(path);
    }

    @Override
    public final void startApp() {
        // The screen is pushed only on the first start; a later start, such as after a pause, only
        // keeps started true.
        if (!started) {
            GameScreen.pushScreen(display);
        }
        started = true;
    }

    @Override
    public final void destroyApp() {
        GameController.saveScores();
    }

    @Override
    public final void pauseApp() {
        GameController.onPause();
    }

    @Override
    public void run() {
        // Waits by yielding in a tight loop rather than sleeping.
        while (!started) {
            Thread.yield();
        }
        try {
            // initGame runs only once GameScreen.graphics is non-null.
            while (GameScreen.graphics == null) {
                display.refresh();
            }
            try {
                GameController.initGame();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            while (started) {
                GameController.update();
                Thread.yield();
                display.refresh();
                // keeps each frame at least 40 ms long
                long delay = 40L - (System.currentTimeMillis() - currentTime);
                if (delay > 0L) {
                    try {
                        Thread.sleep(delay);
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                }
                // currentTime is taken after the sleep, so the next delay counts only update and
                // refresh time: a 15 ms frame sleeps 25 ms.
                currentTime = System.currentTimeMillis();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when started becomes false or the loop throws.
        GameController.saveScores();
        DisplayManager.getInstance().setDisplayable(null);
        gameThread = null;
        System.gc();
        try {
            if (AppCtrl.appcontrol != null) {
                AppCtrl.appcontrol.destroy();
            }
        }
        catch (Exception e) {}
    }

}
