package com.jalrorel.game.absolute_tris_;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import dalvik.system.CloseGuard;
import com.jalrorel.game.absolute_tris_.host.Process;
import com.jalrorel.game.absolute_tris_.host.Surface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a device, and no more: it launches the Application activity, creates its
 * surface at a phone's size, idles the main looper while the game's threads wait on it, passes
 * keys and touches to the game view, and reads frames back. What it does to the app on the main
 * thread (input, lifecycle, surface changes) it does between two frames of the game's thread.
 */
final class Host {
  static final int WIDTH = 320;
  static final int HEIGHT = 480;
  private static final long TIMEOUT = 20000L;

  final ActivityController<Application> activity;
  final Surface.Holder surface;

  private Host(ActivityController<Application> activity, Surface.Holder surface) {
    this.activity = activity;
    this.surface = surface;
  }

  /**
   * Runs the calling test method in a new app process. Returns true to the caller outside, which
   * then returns; inside the process it returns false and the method runs.
   */
  static boolean enter(Object test) throws Throwable {
    if (Process.inside(test)) {
      return false;
    }
    String method = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get().getMethodName();
    Process.run(test.getClass().getName(), method);
    return true;
  }

  /** Starts the app as the launcher does and waits for its first menu. */
  static Host launch() {
    return launch(null);
  }

  /** Starts the app, calling onPost as each frame is posted, and waits for its first menu. */
  static Host launch(Consumer<Surface.Holder> onPost) {
    CloseGuard.setEnabled(false); // the app leaves its sound files' descriptors open
    ActivityController<Application> activity = Robolectric.buildActivity(Application.class).setup();
    Surface.Holder surface = ((Surface) Shadow.extract(AppCtrl.midletview)).holder();
    surface.onPost = onPost;
    surface.create(AppCtrl.midletview.getWidth(), AppCtrl.midletview.getHeight());
    Host host = new Host(activity, surface);
    host.waitFor("the first menu", () -> GameController.stackDepth >= 0 && !GameController.needsRepaint);
    host.frames(2);
    return host;
  }

  /** Starts the app and, on a first run, picks the first language, to reach the main menu. */
  static Host launchToMenu() {
    Host host = launch();
    if (GameController.screenId == 17) {
      host.key("DPAD_CENTER");
    } else if (GameController.screenId == 1) {
      host.key("B"); // Skip on the visit dialog that a returning player sees
    }
    host.waitFor("the main menu", () -> GameController.screenId == 0);
    return host;
  }

  /**
   * Runs the action here while the game's thread waits between two frames, so that what the
   * action reads and changes is not in the middle of a frame.
   */
  void between(Runnable action) {
    if (AppCtrl.bStatePause) {
      action.run(); // the game draws nothing while the activity is paused
      return;
    }
    surface.hold();
    try {
      waitFor("the game thread to wait", surface::parked);
      action.run();
    } finally {
      surface.release();
    }
  }

  /**
   * Destroys the activity, which ends the app's process, and runs test.method() in a new one, as
   * a second start of the app.
   */
  void restart(Object test, String method) throws Throwable {
    try {
      between(() -> activity.pause().stop().destroy());
    } catch (RuntimeException e) {
      Throwable cause = e;
      while (cause != null && !(cause instanceof Process.Exit)) {
        cause = cause.getCause();
      }
      if (cause == null) {
        throw e;
      }
    }
    Process.run(test.getClass().getName(), method);
  }

  /** Idles the main looper until the condition holds. */
  void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + TIMEOUT;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      idle(10);
    }
  }

  /**
   * Idles the main looper for a while. As on a device, a game view that was laid out at another
   * size gets its surface changed to that size.
   */
  void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idle();
    int width = AppCtrl.midletview.getWidth();
    int height = AppCtrl.midletview.getHeight();
    if (!surface.held() && (width != surface.width() || height != surface.height())) {
      between(() -> surface.resize(width, height));
    }
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Turns the device: the window is laid out anew, and the surface follows (idle). */
  void turn(boolean landscape) {
    RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
    activity.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    idle(10);
  }

  /** Waits until the game has posted this many more frames. */
  void frames(int count) {
    int target = surface.frames() + count;
    waitFor(count + " frames", () -> surface.frames() >= target);
  }

  /** Presses and releases a key, by its Android name without KEYCODE_, e.g. DPAD_UP or BACK. */
  void key(String name) {
    int code = ReflectionHelpers.getStaticField(KeyEvent.class, "KEYCODE_" + name);
    between(() -> {
      AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    });
    frames(3);
  }

  void tap(int x, int y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    frames(3);
  }

  /** Presses at the first point, moves through the others, two frames apart, and lifts. */
  void drag(int... points) {
    touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
    for (int i = 2; i < points.length; i += 2) {
      frames(2);
      touch(MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
    }
    touch(MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
    frames(3);
  }

  private void touch(int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    between(() -> AppCtrl.midletview.dispatchTouchEvent(event));
    event.recycle();
  }

  /** The rows of the menu on screen, each row's lines joined by a space. */
  static List<String> menu() {
    String[][][] texts = ReflectionHelpers.getStaticField(GameController.class, "menuTexts");
    int count = ReflectionHelpers.getStaticField(GameController.class, "menuItemCount");
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < count; i++) {
      StringBuilder row = new StringBuilder();
      for (String[] line : texts[i]) {
        row.append(row.length() == 0 ? "" : " ").append(line[0]);
      }
      rows.add(row.toString());
    }
    return rows;
  }

  static int selectedRow() {
    return ReflectionHelpers.getStaticField(GameController.class, "selectedRow");
  }

  /** Moves the menu selection to the row with this text, by keys, and selects it. */
  void choose(String row) {
    int index = menu().indexOf(row);
    if (index < 0) {
      throw new AssertionError(row + " is not in " + menu());
    }
    while (selectedRow() != index) {
      key(selectedRow() < index ? "DPAD_DOWN" : "DPAD_UP");
    }
    key("DPAD_CENTER");
  }

  /** The last frame. */
  Bitmap frame() {
    return surface.snapshot();
  }

  /** Saves the last frame as target/frames/name.png and returns the file. */
  File save(String name) throws Exception {
    return save(name, frame());
  }

  static File save(String name, Bitmap frame) throws Exception {
    File file = new File("target/frames/" + name + ".png");
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      frame.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}
