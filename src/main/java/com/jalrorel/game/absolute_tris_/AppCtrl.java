/*
 * Connects an Android activity to a MIDlet-style game and keeps all shared state in static fields.
 * onCreate sets up the window and layout, then starts a thread that waits for the game view to
 * run, creates the main MIDlet class by reflection and sets bStateReady. From then on, activity
 * lifecycle calls become MIDlet state changes (1 starts, 2 pauses) and are broadcast to status
 * listeners; before that they are ignored. Assets are read through the activity's AssetManager,
 * with an optional screen-size prefix tried first. getActivityResult blocks its caller until
 * onActivityResult delivers the matching result.
 */
package com.jalrorel.game.absolute_tris_;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.InputStream;
import java.util.Vector;

public class AppCtrl
implements Runnable {
    public static final int AD_HIDE = 1;
    public static final int AD_SHOW = 0;
    /**
     * Set by the constructor and cleared by resetState; Main's game thread calls destroy through
     * it when its loop ends.
     */
    public static AppCtrl appcontrol;
    public static boolean bStatePause;
    /**
     * Becomes true only at the end of run, after the MIDlet has been started; onPause and onStart
     * do nothing until then.
     */
    public static boolean bStateReady;
    public static Activity context;
    public static GameCanvas currentCanvas;
    public static Displayable currentDisplayable;
    public static Handler handler;
    public static AdView adView;
    public static LinearLayout mainLayout;
    public static MIDlet midlet;
    public static GameView midletview;
    private static AdRequest adRequest;
    private static final Object activityLock;
    /**
     * Makes showAdSense and hideAdSense act only on a real change, so an ad is loaded once each
     * time the banner becomes visible.
     */
    private static boolean adVisible = false;
    private static Vector statusListeners;
    /**
     * Picked from ResourceConfig.screenSuffixes in onCreate; while it is empty,
     * getResourceAsStream tries only the plain path.
     */
    private static String resourcePrefix = "";
    /**
     * Inserted directly before "Main" when run builds the MIDlet class name.
     */
    private static String mainClassSuffix = "";
    /**
     * Both flags are volatile because onActivityResult writes them on the UI thread while
     * getActivityResult polls them on another thread.
     */
    private static volatile Intent activityResult;
    private static volatile boolean waitingForResult;

    static {
        bStateReady = false;
        bStatePause = false;
        currentDisplayable = null;
        currentCanvas = null;
        midletview = null;
        midlet = null;
        appcontrol = null;
        statusListeners = new Vector();
        activityLock = new Object();
        activityResult = null;
        waitingForResult = false;
    }

    /**
     * Registers this object as the single static instance and clears any references left by an
     * earlier one; a null activity throws.
     */
    public AppCtrl(Activity activity) {
        if (activity == null) {
            throw new RuntimeException("activity == null, sex impossible!");
        }
        bStateReady = false;
        bStatePause = false;
        appcontrol = this;
        context = activity;
        AppCtrl.midlet = null;
        AppCtrl.midletview = null;
        AppCtrl.currentDisplayable = null;
        AppCtrl.currentCanvas = null;
    }

    /**
     * Stops the game view before dropping it; context and bStatePause are left unchanged.
     */
    private static void resetState() {
        bStateReady = false;
        appcontrol = null;
        AppCtrl.midlet = null;
        if (midletview != null) {
            midletview.stop();
            midletview = null;
        }
        currentDisplayable = null;
        currentCanvas = null;
    }

    /**
     * Listeners are called while the Vector's lock is held, so add and remove calls from other
     * threads wait until the broadcast ends; null entries are skipped.
     */
    private static void dispatchStatus(boolean resumed) {
        synchronized (statusListeners) {
            int count = statusListeners.size();
            for (int i = 0; i < count; i++) {
                StatusListener statusListener = (StatusListener)statusListeners.get(i);
                if (statusListener == null) continue;
                if (resumed) {
                    statusListener.onResume();
                    continue;
                }
                statusListener.onPause();
            }
        }
    }

    public static void addApplicationStatusListener(StatusListener statusListener) {
        synchronized (statusListeners) {
            statusListeners.addElement(statusListener);
        }
    }

    /**
     * Sleeps 50 ms after asking for a collection; an interrupt only ends the wait early.
     */
    public static final void gc() {
        System.gc();
        try {
            Thread.sleep(50L);
            return;
        }
        catch (Exception e) {}
    }

    /**
     * Returns the result Intent only for RESULT_OK, and null for any other result code or if the
     * launch throws. activityLock allows one outstanding request at a time. The caller blocks
     * until onActivityResult clears waitingForResult, and the activity delivers that callback on
     * its main thread, so this must be called from another thread.
     */
    public static Intent getActivityResult(Intent intent) {
        Intent result;
        synchronized (activityLock) {
            try {
                activityResult = null;
                waitingForResult = true;
                // onActivityResult accepts only this same request code, 113.
                context.startActivityForResult(intent, 113);
                while (waitingForResult) {
                    SystemClock.sleep(50L);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            result = activityResult;
        }
        return result;
    }

    public static final GameCanvas getCurrentCanvas() {
        return currentCanvas;
    }

    /**
     * Asset paths are relative, so a leading slash is dropped: "/bg.png" opens "bg.png". Any
     * failure, including an empty path, returns null.
     */
    public static AssetFileDescriptor getResourceAsAssetFileDescriptor(String path) {
        try {
            AssetFileDescriptor assetFileDescriptor = null;
            if (path.charAt(0) == '/') {
                path = path.substring(1);
            }
            assetFileDescriptor = context.getAssets().openFd(path);
            return assetFileDescriptor;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * With a prefix, say "s_", the path "/bg.png" tries "s_bg.png" first and then "bg.png"; the
     * first stream that opens wins, and null is returned if none does. The path must not be empty,
     * because the first charAt runs outside any try.
     */
    public static InputStream getResourceAsStream(String path) {
        String name = path.charAt(0) == '/' ? path.substring(1) : path;
        String[] paths = resourcePrefix.length() == 0 ? new String[]{name} : new String[]{resourcePrefix + name, name};
        InputStream inputStream = null;
        for (int i = 0; i < paths.length; i++) {
            try {
                inputStream = context.getAssets().open(paths[i]);
                if (inputStream != null) break;
            }
            catch (Exception e) {
                // empty catch block
            }
        }
        return inputStream;
    }

    /**
     * adView is created in onCreate and must exist before this or showAdSense is called.
     */
    public static void hideAdSense() {
        if (adVisible) {
            adView.setVisibility(View.GONE);
            adVisible = false;
        }
    }

    public static void removeApplicationStatusListener(StatusListener statusListener) {
        synchronized (statusListeners) {
            statusListeners.removeElement(statusListener);
        }
    }

    public static void showAdSense() {
        if (!adVisible) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(adRequest);
            adVisible = true;
        }
    }

    /**
     * Clears the static state and finishes the activity with RESULT_OK; after this, context is
     * null for any later static use.
     */
    public void destroy() {
        AppCtrl.resetState();
        context.setResult(Activity.RESULT_OK);
        context.finish();
        AppCtrl.context = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or results that arrive when no caller is waiting, are
        // ignored.
        if (waitingForResult && requestCode == 113) {
            if (resultCode == Activity.RESULT_OK) {
                // The result is stored before the flag is cleared, so the polling thread reads the
                // final value.
                activityResult = data;
            } else {
                activityResult = null;
            }
            waitingForResult = false;
        }
    }

    public void onCreate() {
        // Android requires window features to be requested before any content view is set, so
        // these calls come first.
        context.requestWindowFeature(Window.FEATURE_NO_TITLE);
        context.requestWindowFeature(Window.FEATURE_PROGRESS);
        context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Screen-dependent setup runs only when at least one of the three arrays is non-empty;
        // with ResourceConfig's empty arrays the whole block is skipped.
        if (ResourceConfig.screenSuffixes != null && ResourceConfig.screenSuffixes.length != 0 || ResourceConfig.screenFolders != null && ResourceConfig.screenFolders.length != 0 || ResourceConfig.screenOrientations != null && ResourceConfig.screenOrientations.length != 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            System.out.println("getScreenSizeIndex(" + width + ", " + height + ")");
            // A width below 320 gives 0, exactly 320 gives 1 and anything wider gives 2; for
            // example, 480 px wide gives 2. If an array is too short for the index, the catch
            // leaves the default in place.
            int sizeIndex = width < 320 ? 0 : (width > 320 ? 2 : 1);
            System.out.println("Screen Size Index: " + sizeIndex);
            if (sizeIndex >= 0) {
                if (ResourceConfig.screenSuffixes != null && ResourceConfig.screenSuffixes.length > 0) {
                    try {
                        resourcePrefix = ResourceConfig.screenSuffixes[sizeIndex];
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                }
                if (ResourceConfig.screenFolders != null && ResourceConfig.screenFolders.length > 0) {
                    try {
                        mainClassSuffix = ResourceConfig.screenFolders[sizeIndex];
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                }
                if (ResourceConfig.screenOrientations != null && ResourceConfig.screenOrientations.length > 0) {
                    try {
                        int orientation = ResourceConfig.screenOrientations[sizeIndex];
                        context.setRequestedOrientation(orientation);
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                }
            }
        }
        midletview = new OffscreenGameView(context);
        adView = new AdView(context, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        adView.setVisibility(View.GONE);
        adRequest = new AdRequest();
        adRequest.addKeyword("Studio");
        adRequest.addKeyword("Game");
        adRequest.addKeyword("Free Game");
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        context.addContentView(adView, layoutParams);
        mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        context.setContentView(mainLayout);
        // With weight 0 the banner keeps its wrapped height; the game view's weight of 2 gives it
        // all the remaining vertical space.
        mainLayout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        mainLayout.addView(midletview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
        // MessageBridge sends its AD_SHOW and AD_HIDE messages to this handler.
        handler = new ActivityHandler(this);
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // Stores the network operator code as a system property; any failure here is
                // ignored.
                System.setProperty("wireless.messaging.sms.smsc", telephonyManager.getNetworkOperator());
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        // run executes on its own thread, so onCreate returns while the game view starts.
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * destroyApp lets the game save before the static state is cleared and the process exits.
     */
    public void onDestroy() {
        bStateReady = false;
        if (midlet != null) {
            midlet.destroyApp();
        }
        AppCtrl.resetState();
        System.exit(0);
    }

    public void onPause() {
        if (bStateReady && midlet != null) {
            // Because setState ignores a repeated state, a second pause does not call pauseApp
            // again, though listeners are notified each time.
            midlet.setState(2);
            bStatePause = true;
            AppCtrl.dispatchStatus(false);
        }
    }

    /**
     * Android calls onStart and then onResume, so the second setState(1) does nothing, while
     * listeners hear onResume twice.
     */
    public void onResume() {
        this.onStart();
    }

    public void onStart() {
        if (bStateReady && midlet != null) {
            midlet.setState(1);
            bStatePause = false;
            AppCtrl.dispatchStatus(true);
        }
    }

    /**
     * Stop is handled the same as pause.
     */
    public void onStop() {
        this.onPause();
    }

    @Override
    public void run() {
        // Polls every 200 ms until midletview.running turns true, so the MIDlet starts only after
        // the view is running.
        while (!midletview.running) {
            try {
                Thread.sleep(200L);
            }
            catch (Exception e) {}
        }
        AppCtrl.gc();
        synchronized (this) {
            if (midlet == null) {
                try {
                    String packageName = AppCtrl.class.getPackage().getName();
                    // With an empty suffix this is "com.jalrorel.game.absolute_tris_.Main"; with a
                    // suffix "hd." it would be "com.jalrorel.game.absolute_tris_.hd.Main".
                    String className = packageName + "." + mainClassSuffix + "Main";
                    Log.i("STARTER_CLS", "Starting " + className + "...");
                    midlet = (MIDlet)Class.forName(className).newInstance();
                    if (midlet == null) {
                        throw new Exception("midlet is null");
                    }
                }
                catch (Exception e) {
                    Log.e("STARTER_CLS", "main MIDlet is not found!");
                    e.printStackTrace();
                    // Returning here leaves bStateReady false, so every later lifecycle call is
                    // ignored.
                    return;
                }
            }
            // State 1 calls startApp, which for Main pushes the game screen and releases its loop
            // thread.
            midlet.setState(1);
            bStateReady = true;
            return;
        }
    }

}
