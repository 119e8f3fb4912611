package com.jalrorel.game.absolute_tris_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gives the phone its SMS service before the app launches, since SmsManager needs it to
 * send.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsTest {
  /**
   * The label of the button that opens the contact picker.
   */
  private static final String PICK = " . . . ";
  private Host host;

  /** From the main menu: the friends item, its dialog and Continue, to the number input. */
  private void invite() {
    host.choose("Tell a friend");
    assertEquals("Send a friend a text message with a link to this game?", host.message(0));
    host.key("MENU");
  }

  /** Types the number into the number input and sends the message. */
  private void send(String number) {
    host.type(0, number);
    host.click("Continue");
  }

  @Test
  public void inviteAFriend() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    Phone.start();
    host = Host.launchToMenu();
    invite();
    send("+155501001234"); // the field keeps 12 characters
    ShadowSmsManager.TextMultipartParams message = Phone.answer(host, Activity.RESULT_OK);
    // Thirteen characters were typed and twelve are kept, so +155501001234 arrives as
    // +15550100123.
    assertEquals("+15550100123", message.getDestinationAddress());
    // Not signed in, the link ends with an empty channel.
    assertEquals("Try this falling-block game: http://127.0.0.1:18427/invite?step=1&channel=", Phone.text(message));
    host.screen(0);

    // Signed in, the link names the account (friend-notify is on).
    host.between(() -> {
      Validator.login = "ann";
      ReflectionHelpers.setStaticField(Validator.class, "password", "secret");
    });
    invite();
    send("+15550100");
    assertEquals("Try this falling-block game: http://127.0.0.1:18427/invite?step=1&channel=?r=ann",
        Phone.text(Phone.answer(host, Activity.RESULT_OK)));
    host.screen(0);
  }

  @Test
  public void sendAScoreToAFriendWhichFails() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    Phone.start();
    host = Host.launchToMenu();
    Board.playToResult(host, 1234);
    host.choose("Send score to a friend");
    send("+15550111");
    ShadowSmsManager.TextMultipartParams message = Phone.answer(host, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
    assertEquals("+15550111", message.getDestinationAddress());
    // The score played to above appears in the text.
    assertEquals("I scored 1234 in a falling-block game. Beat it: http://127.0.0.1:18427/scores?step=1", Phone.text(message));
    // A failure code from the radio makes the app report the failure.
    assertEquals("The message could not be sent.", host.message(1));
    host.key("B");
    host.screen(7);

    // With no answer from the radio, the message is not sent after the wait.
    ReflectionHelpers.setStaticField(SmsSender.class, "sentTimeout", 3000L);
    host.choose("Send score to a friend");
    send("+15550111");
    assertEquals("The message could not be sent.", host.message(1));
  }

  @Test
  public void pickAContactForTheNumber() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    Phone.start();
    Uri ann = Phone.contact("Ann", "+15550123");
    host = Host.launchToMenu();
    invite();
    host.type(0, "123");
    EditText field = host.views(EditText.class).get(0);

    host.click(PICK);
    ShadowActivity.IntentForResult picker = Phone.pick(host, null);
    assertEquals(113, picker.requestCode);
    assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
    assertEquals(Contacts.Phones.CONTENT_URI, picker.intent.getData());
    host.click(PICK); // it starts once the cancelled pick has ended
    ShadowActivity activity = shadowOf(host.activity.get());
    host.waitFor("the next pick", () -> activity.peekNextStartedActivityForResult() != null);
    // A cancelled pick leaves the typed number as it was.
    assertEquals("123", field.getText().toString());

    Phone.pick(host, ann);
    // The picked number replaces the typed "123" rather than being added to it.
    host.waitFor("the picked number", () -> field.getText().toString().equals("+15550123"));
    host.click("Continue");
    assertEquals("+15550123", Phone.answer(host, Activity.RESULT_OK).getDestinationAddress());
  }

  @Test
  public void anEmptyNumberIsNotSent() throws Throwable {
    if (Host.enter(this)) {
      return;
    }
    Phone.start();
    host = Host.launchToMenu();
    invite();
    send("");
    // An empty number fails at once in the app.
    assertEquals("The message could not be sent.", host.message(1));
    // No message reached SmsManager.
    assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
  }
}
