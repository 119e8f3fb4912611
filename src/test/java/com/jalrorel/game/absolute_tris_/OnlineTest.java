package com.jalrorel.game.absolute_tris_;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.jalrorel.game.absolute_tris_.stub.GameServer;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {
  private Host host;
  private GameServer server;

  /** Starts, ends a game with this score and sends it: the account prompt, then its form. */
  private void toTheAccountForm(int score) {
    host = Host.launchToMenu();
    Board.playToResult(host, score);
    host.choose("Send score");
    host.message(7);
    host.key("MENU");
  }

  /** Fills the account form's fields, from the login on. */
  private void fill(String... values) {
    for (int i = 0; i < values.length; i++) {
      host.type(i, values[i]);
    }
  }

  /** Unticks the form's new-user box: the form signs in to an account. */
  private void signIn() {
    // The first check box is the new-user box; it is clicked while the game thread waits.
    CheckBox box = host.views(CheckBox.class).get(0);
    host.between(box::performClick);
  }

  private boolean formShows(String text) {
    for (TextView view : host.views(TextView.class)) {
      if (view.getText().toString().equals(text)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void sendScoreWithANewAccountThenViewTheTable() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    // The server is started before the app, so the first request finds it.
    server = GameServer.start();
    toTheAccountForm(300);
    assertEquals("Registration", shadowOf(Host.dialog()).getTitle());
    // Login, password and its repeat, in the form's order.
    fill("ann_1", "pass1", "pass1");
    host.click("Continue");
    String text = host.message(10);
    assertTrue(text, text.contains("number 1 of 1 in the online table. Best score: 300."));
    host.key("MENU");
    host.message(11);
    host.key("MENU");
    String url = host.browsed().getDataString();
    // record_id=1 is the record just sent; with none sent, as in the scores test below, it is -1.
    assertEquals("http://127.0.0.1:18427/scores?game_id=27&table=blocks&top_count=10&record_id=1", url);
    try (InputStream page = new URL(url).openStream()) {
      String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(html, html.contains("<tr class=\"mine\"><td>1</td><td>ann_1</td><td>300</td>"));
    }
    // The new process must find the login kept, so its send below shows the result (message 10)
    // with no form.
    host.restart(this, "theAccountIsKept");
  }

  public void theAccountIsKept() {
    host = Host.launchToMenu();
    assertEquals("ann_1", Validator.login);
    Board.playToResult(host, 500);
    host.choose("Send score");
    String text = host.message(10);
    assertTrue(text, text.contains("Best score: 500."));
  }

  @Test
  public void sendScoreUnderTheLocalName() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    server = GameServer.start();
    host = Host.launchToMenu();
    Board.playToResult(host, 200);
    host.choose("Send score");
    host.message(7);
    // B on the prompt opens the form for the local name, filled with the current one.
    host.key("B");
    assertEquals("Player", host.views(EditText.class).get(0).getText().toString());
    fill("Bob");
    host.click("Continue");
    String text = host.message(10);
    assertTrue(text, text.contains("number 1 of 1"));
    // A send under the local name leaves the account login empty and writes the sent name into the
    // local table.
    assertEquals("", Validator.login);
    assertEquals("Bob", ((String[]) getStaticField(GameController.class, "highScoreNames"))[0]);
  }

  @Test
  public void theOnlineTableOpensFromTheScores() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    host = Host.launchToMenu();
    host.choose("Achievements");
    host.choose("Scores");
    host.screen(9);
    host.key("MENU");
    assertEquals("http://127.0.0.1:18427/scores?game_id=27&table=blocks&top_count=10&record_id=-1", host.browsed().getDataString());
  }

  @Test
  public void syncAwardsMergesThemWithTheAccount() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    server = GameServer.start();
    // The device holds award 6 and the account award 20. After the sync both sides hold both.
    server.addAccount("eve_1", "secret1", 20);
    host = Host.launchToMenu();
    host.between(() -> Progress.awards[6] = 1);
    host.choose("Achievements");
    host.choose("Awards");
    host.screen(19);
    host.key("MENU");
    host.message(8);
    host.key("MENU");
    signIn();
    assertEquals("Sign in", shadowOf(Host.dialog()).getTitle());
    fill("eve_1", "secret1");
    host.click("Continue");
    assertEquals("Done: your awards are up to date.", host.message(9));
    assertEquals(1, Progress.awards[20]);
    byte[] expected = new byte[34];
    expected[6] = 1;
    expected[20] = 1;
    assertArrayEquals(expected, server.awards("eve_1"));
    host.key("MENU");
    host.screen(19);
  }

  @Test
  public void wrongPasswordShowsItsTextAndTheFormComesBack() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    server = GameServer.start();
    server.addAccount("eve_1", "secret1");
    toTheAccountForm(100);
    signIn();
    fill("eve_1", "wrong1");
    host.click("Continue");
    assertEquals("Wrong login or password.", host.message(9));
    host.key("MENU");
    signIn();
    fill("eve_1", "secret1");
    host.click("Continue");
    assertTrue(host.message(10).contains("number 1 of 1"));
  }

  @Test
  public void refusedRegistrationAndAnAbsentServerEndInTheirTexts() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    server = GameServer.start();
    server.addAccount("eve_1", "secret1");
    toTheAccountForm(100);
    // A registration under a taken login gets the same text as a wrong password.
    fill("eve_1", "other1", "other1");
    host.click("Continue");
    assertEquals("Wrong login or password.", host.message(9));
    host.key("MENU");
    host.click("Back");
    host.screen(7);
    // With the server stopped, the next send fails to connect.
    server.stop();
    host.choose("Send score");
    host.message(7);
    host.key("B");
    fill("Bob");
    host.click("Continue");
    assertEquals("The connection failed.", host.message(9));
    host.key("MENU");
    host.screen(7);
  }

  @Test
  public void theAccountFormChecksItsFields() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    toTheAccountForm(100);
    host.click("Continue");
    assertTrue(formShows("Fill in all the fields."));
    fill("a!b", "pass1", "pass1");
    host.click("Continue");
    assertTrue(formShows("Login: 4 to 24 letters, digits, '.' or '_'. Password: 4 to 50 letters, digits, '.', '_', '@' or '#'."));
    fill("ann_1", "pass1", "pass2");
    host.click("Continue");
    assertTrue(formShows("The passwords do not match."));
    // A password mismatch clears the repeat field.
    assertEquals("", host.views(EditText.class).get(2).getText().toString());
    host.click("Back");
    host.screen(7);
    assertEquals("", Validator.login);
  }

  @Test
  public void theRequestCodecsMatchTheirStandards() throws Exception {
    // The text has multibyte characters, and characters that URL encoding keeps (". - * _") or
    // escapes ("~ + / = &", the space as "+").
    String text = "Ann Ли ∑ a.b-c*d_e~f+g/h=i&j";
    assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), GameController.utf8Bytes(text));
    assertEquals(URLEncoder.encode(text, "UTF-8"), GameController.urlEncode(text));
    // Lengths 0 to 4 cover every padding case: 1 byte gives "==", 2 give "=", 3 none.
    for (int length = 0; length <= 4; length++) {
      byte[] data = new byte[length];
      for (int i = 0; i < length; i++) {
        // The bytes are 0xfb, 0xdc, 0xbd, 0x9e, all with the sign bit set, so sign handling is
        // tested.
        data[i] = (byte) (0xfb - 31 * i);
      }
      assertEquals(Base64.getEncoder().encodeToString(data), new String(GameController.base64Encode(data, length)));
    }
    CRC32 crc = new CRC32();
    crc.update(text.getBytes(StandardCharsets.UTF_8));
    // The checksum must be lower-case hex with no leading zeros, as Long.toHexString gives.
    assertEquals(Long.toHexString(crc.getValue()), Codec.checksum(text.getBytes(StandardCharsets.UTF_8)));
    StringBuilder md5 = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest("token1pass".getBytes(StandardCharsets.UTF_8))) {
      // %02x keeps leading zeros, so the hash is always 32 characters.
      md5.append(String.format("%02x", b));
    }
    assertEquals(md5.toString(), Codec.hash("token1pass".getBytes(StandardCharsets.UTF_8)));
  }
}
