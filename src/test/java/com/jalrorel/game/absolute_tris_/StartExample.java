package com.jalrorel.game.absolute_tris_;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import com.jalrorel.game.absolute_tris_.stub.GameServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Starts the app on the host (see README) and plays the input in the system property "input",
 * saving frames under target/frames. With the property "device", the app's stored data is kept
 * in that folder from one start to the next, as a phone keeps it; "contacts" (name=number,...)
 * fills the phone's contacts app. Its name keeps it out of a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
  /**
   * Starts where no screen id is expected to be, so the first frame is saved as a new screen.
   */
  private int shown = Integer.MIN_VALUE;
  private int saved;

  @Test
  public void start() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    GameServer.start();
    Phone.start();
    Map<String, Uri> contacts = new HashMap<String, Uri>();
    // An entry without exactly one "=" is skipped; an absent property gives the single entry "",
    // which is skipped too.
    for (String contact : System.getProperty("contacts", "").split(",")) {
      String[] nameNumber = contact.split("=");
      if (nameNumber.length == 2) {
        // Keyed by name for "pick:Ann"; an unknown name gives null, which cancels the pick.
        contacts.put(nameNumber[0], Phone.contact(nameNumber[0], nameNumber[1]));
      }
    }
    File device = System.getProperty("device") == null ? null : new File(System.getProperty("device"));
    File data = RuntimeEnvironment.getApplication().getFilesDir();
    // Before the launch, so the app reads the kept data; without "device" nothing is copied.
    copy(device, data);
    // The first frame of each screen: splash, loading bar, first menu, and each one after.
    Host host = Host.launch(surface -> {
      if (GameController.screenId != shown) {
        shown = GameController.screenId;
        save("screen" + shown, surface.snapshot());
      }
    });
    String input = System.getProperty("input", "").trim();
    // The empty check is needed because splitting "" gives one empty token, which would reach
    // host.key("").
    for (String token : input.isEmpty() ? new String[0] : input.split("\\s+")) {
      if (token.startsWith("wait:")) {
        host.idle(Long.parseLong(token.substring(5)));
      } else if (token.startsWith("tap:")) {
        // For example "tap:10,20".
        String[] xy = token.substring(4).split(",");
        host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
      } else if (token.startsWith("drag:")) {
        // For example "drag:10,20,30,40" passes {10, 20, 30, 40} to drag in order.
        String[] values = token.substring(5).split(",");
        int[] points = new int[values.length];
        for (int i = 0; i < values.length; i++) {
          points[i] = Integer.parseInt(values[i]);
        }
        host.drag(points);
      } else if (token.startsWith("type:")) {
        host.type(0, token.substring(5));
      } else if (token.startsWith("click:")) {
        host.click(token.substring(6));
      } else if (token.startsWith("pick:")) {
        // The same label as PICK in SmsTest: the button that opens the contact picker.
        host.click(" . . . ");
        Phone.pick(host, contacts.get(token.substring(5)));
      } else if (token.startsWith("sent:")) {
        ShadowSmsManager.TextMultipartParams message =
            Phone.answer(host, token.equals("sent:ok") ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        System.out.println("text message to " + message.getDestinationAddress() + ": " + Phone.text(message));
      } else if (token.equals("frame")) {
        host.frames(2);
        // The surface holds only the game's drawing; the form is drawn in separately.
        save("input", withForm(host.frame()));
      } else {
        // Any other token is a key name, such as MENU or B.
        host.key(token);
      }
    }
    host.frames(2);
    save("last", host.frame());
    // Reached only when every token ran, so a failed run leaves the device folder as it was.
    copy(data, device);
  }

  /** The frame with the form on screen, if one is, drawn over it in the middle. */
  private static Bitmap withForm(Bitmap frame) {
    Dialog form = Host.dialog();
    if (form == null || !form.isShowing()) {
      return frame;
    }
    View view = form.getWindow().getDecorView();
    // A Canvas needs a mutable bitmap; the copy also leaves the frame itself unchanged.
    Bitmap screen = frame.copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(screen);
    // Centres the form: a 300-wide form on a 480-wide screen is moved 90 to the right.
    canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
    view.draw(canvas);
    return screen;
  }

  /** Copies the files of one folder into another, when both are given. */
  private static void copy(File from, File to) throws Exception {
    // Nothing is copied when a folder is not given or "from" does not exist; only the top level is
    // copied, a subfolder arriving as an empty folder.
    File[] files = from == null || to == null ? null : from.listFiles();
    if (files != null) {
      to.mkdirs();
      for (File file : files) {
        Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private void save(String name, Bitmap frame) {
    try {
      File file = Host.save(String.format("%02d-%s", ++saved, name), frame);
      System.out.println("frame: " + file.getAbsolutePath());
    } catch (Exception e) {
      // save runs inside the frame callback, which cannot throw checked exceptions.
      throw new AssertionError(e);
    }
  }
}
