package com.jalrorel.game.absolute_tris_;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Contacts;
import android.telephony.SmsManager;
import com.android.internal.telephony.ISms;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's parts that the SMS and contact jobs reach, and no more: the SMS service, which
 * SmsManager asks for its subscription before it sends (Robolectric's phone has none), the radio,
 * which answers a sent message's broadcast, and the contacts app, which holds the contacts made
 * here and answers the contact picker.
 */
final class Phone {
  /**
   * Static, but Process loads this package's classes anew in each process, so each launch starts
   * with no contacts.
   */
  private static final List<String[]> contacts = new ArrayList<String[]>();

  /** Gives the phone its SMS service and its contacts app. Call it before the app starts. */
  static void start() {
    Binder binder = new Binder();
    // Only asBinder is answered, which registering the proxy as a service needs.
    ISms service = ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
      public IBinder asBinder() {
        return binder;
      }
    });
    ShadowServiceManager.addBinderService("isms", ISms.class, service);
    // The picker's answer is a Contacts.Phones URI under this authority, so the app's query for it
    // reaches ContactsApp.
    Robolectric.setupContentProvider(ContactsApp.class, Contacts.AUTHORITY);
  }

  /** Adds a contact with this phone number; returns the URI that the picker answers with. */
  static Uri contact(String name, String number) {
    // The id is the list position from 1, so the second contact gets "2" and its URI ends in
    // phones/2.
    contacts.add(new String[] {"" + (contacts.size() + 1), name, number});
    // contacts.size() now equals the id just added.
    return Uri.withAppendedPath(Contacts.Phones.CONTENT_URI, "" + contacts.size());
  }

  /**
   * Waits for the app to send a text message, then answers the broadcast of each of its parts
   * with this code (Activity.RESULT_OK, or an SmsManager.RESULT_ERROR_ code) as the radio does.
   */
  static ShadowSmsManager.TextMultipartParams answer(Host host, int code) throws Exception {
    ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
    host.waitFor("a text message", () -> radio.getLastSentMultipartTextMessageParams() != null);
    ShadowSmsManager.TextMultipartParams message = radio.getLastSentMultipartTextMessageParams();
    // Cleared so that the next call waits for a new message, not this one.
    radio.clearLastSentMultipartTextMessageParams();
    for (PendingIntent sent : message.getSentIntents()) {
      // One result per part, since the app may count each part's broadcast.
      sent.send(host.activity.get(), code, null);
    }
    host.idle(100);
    return message;
  }

  /** The text of a message, its parts joined. */
  static String text(ShadowSmsManager.TextMultipartParams message) {
    return String.join("", message.getParts());
  }

  /**
   * Waits for the app to start the contact picker and answers it with this contact, or with a
   * cancel when it is null. Returns the picker's intent.
   */
  static ShadowActivity.IntentForResult pick(Host host, Uri contact) {
    ShadowActivity activity = shadowOf(host.activity.get());
    host.waitFor("the contact picker", () -> activity.peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
    // A cancel carries no data; OK carries the contact's URI as data, as the picker answers.
    activity.receiveResult(request.intent, contact == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        contact == null ? null : new Intent(null, contact));
    host.idle(100);
    return request;
  }

  /** The contacts app's phone numbers: _id, name and number of each contact. */
  public static final class ContactsApp extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {Contacts.Phones._ID, Contacts.Phones.NAME,
          Contacts.Phones.NUMBER});
      for (String[] contact : contacts) {
        // A URI with one path segment, such as the phones list, gives every contact; otherwise
        // only the one whose id is the last segment, and none for an unknown id.
        if (uri.getPathSegments().size() < 2 || contact[0].equals(uri.getLastPathSegment())) {
          cursor.addRow(contact);
        }
      }
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }
}
