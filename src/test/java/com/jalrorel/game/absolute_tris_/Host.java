package com.jalrorel.game.absolute_tris_;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a device, and no more: it launches the Application activity, creates its
 * surface at a phone's size, idles the main looper while the game's threads wait on it, passes
 * keys and touches to the game view, and reads frames back. What it does to the app on the main
 * thread (input, lifecycle, surface changes) it does between two frames of the game's thread.
 */
final class Host {
  /**
   * Every waitFor fails with an AssertionError once its condition has not held for this long, so a
   * stuck game fails the test instead of hanging it.
   */
  private static final long TIMEOUT = 20000L;

  final ActivityController<Application> activity;
  final GameView view;
  final Surface.Holder surface;

  private Host(ActivityController<Application> activity) {
    this.activity = activity;
    // This view is read right after the activity's setup() has run in launch, and the surface from
    // its shadow.
    this.view = AppCtrl.midletview;
    this.surface = ((Surface) Shadow.extract(view)).holder();
  }

  /**
   * Runs the calling test method in a new app process. Returns true to the caller outside, which
   * then returns; inside the process it returns false and the method runs.
   */
  static boolean enter(Object test) throws Throwable {
    // In the new process this returns false, so the caller goes on into its body.
    if (Process.inside(test)) {
      return false;
    }
    // skip(1) passes over enter's own frame, so this is the calling test method's name.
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
    Host host = new Host(Robolectric.buildActivity(Application.class).setup());
    host.surface.onPost = onPost;
    host.surface.create(host.view.getWidth(), host.view.getHeight());
    // A stack depth of 0 or more with no repaint pending means the first menu is built; the two
    // frames after it make sure it has been drawn.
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
      // A returning player sees the visit dialog (screen 1), while a first run shows the language
      // picker (screen 17), whose first language DPAD_CENTER picks.
      host.key("B"); // Skip on the visit dialog that a returning player sees
    }
    host.waitFor("the main menu", () -> GameController.screenId == 0);
    return host;
  }

  /**
   * Runs the action here while the game's thread waits between two frames, so that what the
   * action reads and changes is not in the middle of a frame. When the game draws nothing (the
   * activity is paused, or its thread waits for a form), the action runs at once.
   */
  void between(Runnable action) {
    // Holding comes before the frame count, so any frame counted later was posted before the game
    // thread stopped.
    surface.hold();
    try {
      int frames = surface.frames();
      long quiet = System.currentTimeMillis() + 1000L;
      // The quiet fallback fires only when no frame at all came in a second, so a game that is
      // still drawing must park first.
      waitFor("the game thread to wait", () -> surface.parked() || AppCtrl.bStatePause
          || surface.frames() == frames && System.currentTimeMillis() > quiet);
      action.run();
    } finally {
      // Releasing in finally keeps a failing action from leaving the game thread parked for the
      // test's later steps.
      surface.release();
    }
  }

  /**
   * Destroys the activity, which ends the app's process, and runs test.method() in a new one, as
   * a second start of the app.
   */
  void restart(Object test, String method) throws Throwable {
    try {
      // Destroying ends the process by a Process.Exit, which may come back wrapped in other
      // exceptions. Only that cause is swallowed; anything else is rethrown.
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
      // Each pass runs the main looper's messages, so the condition can depend on work the game
      // thread posts to it.
      idle(10);
    }
  }

  /**
   * Idles the main looper for a while. As on a device, a game view that was laid out at another
   * size gets its surface changed to that size.
   */
  void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idle();
    int width = view.getWidth();
    int height = view.getHeight();
    // idle also runs from waitFor inside between. The held check keeps it from nesting a second
    // hold there; the resize waits for a later idle.
    if (!surface.held() && (width != surface.width() || height != surface.height())) {
      between(() -> surface.resize(width, height));
    }
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    // Idling again after the sleep runs what the game thread posted during it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Turns the device: the window is laid out anew, and the surface follows (idle). */
  void turn(boolean landscape) {
    // "+land" and "+port" change only the orientation and keep the other qualifiers.
    RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
    activity.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    idle(10);
  }

  /**
   * Waits until the game has posted this many more frames, or has shown a form (which its thread
   * may wait on), or its activity has finished.
   */
  void frames(int count) {
    int target = surface.frames() + count;
    // A shown form or a finishing activity also ends the wait, since the game thread may post no
    // more frames then.
    waitFor(count + " frames", () -> surface.frames() >= target || activity.get().isFinishing()
        || dialog() != null && dialog().isShowing());
  }

  /** Presses and releases a key, by its Android name without KEYCODE_, e.g. DPAD_UP or BACK. */
  void key(String name) {
    // A name with no KEYCODE_ constant fails here, before anything is sent.
    int code = ReflectionHelpers.getStaticField(KeyEvent.class, "KEYCODE_" + name);
    between(() -> {
      // Down and up are sent in the same pause, so the game sees a press and release, not a held
      // key.
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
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
    between(() -> view.dispatchTouchEvent(event));
    // between runs its action before it returns, so the event is no longer used when it is
    // recycled.
    event.recycle();
  }

  /** Waits for the screen with this id (GameController.screenId) to be drawn. */
  void screen(int id) {
    waitFor("screen " + id, () -> GameController.screenId == id);
    frames(2);
  }

  /** Waits for the app to start an activity (the browser) and returns its intent. */
  Intent browsed() {
    ShadowActivity started = shadowOf(activity.get());
    waitFor("the browser", () -> started.peekNextStartedActivity() != null);
    return started.getNextStartedActivity();
  }

  /** The rows of the menu on screen, each row's lines joined by a space. */
  static List<String> menu() {
    String[][][] texts = ReflectionHelpers.getStaticField(GameController.class, "menuTexts");
    // menuItemCount, not the array's length, bounds the rows, so only the rows in use are read.
    int count = ReflectionHelpers.getStaticField(GameController.class, "menuItemCount");
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < count; i++) {
      StringBuilder row = new StringBuilder();
      for (String[] line : texts[i]) {
        // Only each line's first element (its text) is used.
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
    frames(2); // a menu that is being built is complete once a frame is drawn
    int index = menu().indexOf(row);
    if (index < 0) {
      throw new AssertionError(row + " is not in " + menu());
    }
    // Each key moves the selection one row, and the loop ends only on the row.
    while (selectedRow() != index) {
      key(selectedRow() < index ? "DPAD_DOWN" : "DPAD_UP");
    }
    key("DPAD_CENTER");
  }

  /** The dialog of the form on screen, or null. */
  static Dialog dialog() {
    Displayable shown = AppCtrl.currentDisplayable;
    return shown instanceof DialogForm ? ((DialogForm) shown).dialog : null;
  }

  /** Waits for the message screen of this kind (GameController.openDialog); returns its text. */
  String message(int kind) {
    waitFor("message " + kind, () -> GameController.screenId == 1
        && (int) ReflectionHelpers.getStaticField(GameController.class, "actionType") == kind);
    frames(2);
    return String.join(" ", menu());
  }

  /** Waits for a form's dialog and returns its views of this type, in order. */
  <T extends View> List<T> views(Class<T> type) {
    waitFor("a dialog", () -> dialog() != null && dialog().isShowing());
    List<T> found = new ArrayList<T>();
    // The walk visits a parent before its children, in child order, so get(0) is the first field
    // in layout order.
    collect(dialog().getWindow().getDecorView(), type, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), type, found);
      }
    }
  }

  /** Touches the dialog's button that shows this text. */
  void click(String label) {
    for (Button button : views(Button.class)) {
      if (button.getText().toString().equals(label)) {
        between(button::performClick);
        // The wait lets what the click posted to the main thread run before the test goes on.
        idle(50);
        return;
      }
    }
    throw new AssertionError("no button " + label);
  }

  /** Types into the dialog's text field (0 the first), replacing its text. */
  void type(int field, String text) {
    EditText edit = views(EditText.class).get(field);
    edit.setText(text);
  }

  /** The last frame. */
  Bitmap frame() {
    return surface.snapshot();
  }

  /** True when a pixel of the frame's area is within 12 of the colour on each channel. */
  static boolean shows(Bitmap frame, int x0, int y0, int x1, int y1, int rgb) {
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        int p = frame.getPixel(x, y);
        // Alpha is ignored, and x1 and y1 are exclusive. E.g. for 0xcd7f32, 0xd78a3c matches
        // (differences 10, 11, 10), but a difference of 12 does not.
        if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 12 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 12
            && Math.abs((p & 255) - (rgb & 255)) < 12) {
          return true;
        }
      }
    }
    return false;
  }

  /** Saves the frame as target/frames/name.png and returns the file. */
  static File save(String name, Bitmap frame) throws Exception {
    // The path is relative to the working directory.
    File file = new File("target/frames/" + name + ".png");
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      frame.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }
}
