/*
 * Simulates the phone around the app for Robolectric tests. It provides a contacts provider that
 * answers number lookups from a static table, broadcast and looper helpers, builders for
 * phone-state and SMS intents, and readers of the service start and stop queues. runService
 * creates a service from a start intent and reports its speech engine as initialised; speech()
 * then reads the latest engine.
 */
package lanbetec.callname.speaker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** What the phone does around the app in these tests: contacts, broadcasts, services, speech. */
final class Host {

    /**
     * Static, so the provider, which Robolectric creates itself, reads the table the test fills;
     * installContacts resets it for each test.
     */
    static final Map<String, String> CONTACTS = new HashMap<>();

    /** The contacts app's phone lookup: the last path segment is the number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor uses the caller's projection and gets one row holding just the name. An
            // unknown number gets no rows at all.
            MatrixCursor cursor = new MatrixCursor(projection);
            String name = CONTACTS.get(uri.getLastPathSegment());
            if (name != null)
                cursor.addRow(new Object[] { name });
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

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void installContacts() {
        CONTACTS.clear();
        CONTACTS.put("5551234", "Alice");
        // Registers the provider under the contacts authority, so the app's contact lookups reach
        // this class.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Receivers run on the main looper, and idling it makes them finish before the helper
        // returns.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    static Intent sms(String number, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++)
            pdus[i] = deliverPdu(number, parts[i]);
        // Each part becomes one PDU in the "pdus" extra, so several parts make a multi-part
        // message.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    /** A 3GPP SMS-DELIVER PDU in the GSM 7-bit alphabet (ASCII letters, digits and spaces). */
    static byte[] deliverPdu(String number, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(number.length());
        pdu.write(0x81);
        // Digits are written in swapped pairs, with "F" padding an odd length. For example
        // "5551234" becomes "5551234F" and is written as 0x55, 0x15, 0x32, 0xF4.
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // GSM 7-bit
        pdu.writeBytes(new byte[] { 0x62, 0x21, 0x71, 0x00, 0x00, 0x00, 0x00 });
        pdu.write(text.length());
        // Seven bits per character, rounded up: five characters need 35 bits, so (35 + 7) / 8 = 5
        // bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, septet = text.charAt(i) & 0x7f;
            // Each septet starts at bit i*7, and the byte cast keeps only the bits that fit. When
            // the offset within the byte is over 1, the high bits spill into the next byte. For i
            // = 1 at bit 7, the low bit lands at the top of byte 0 and the other six go to byte 1
            // as septet >> 1.
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            if (bit % 8 > 1)
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
        }
        pdu.writeBytes(packed);
        return pdu.toByteArray();
    }

    /** The service the app asked the system to start last, or null. */
    static Intent startedService() {
        return shadowOf(app()).getNextStartedService();
    }

    static Intent stoppedService() {
        // Each call consumes the next queued stop request, so tests call it just to discard one.
        return shadowOf(app()).getNextStoppedService();
    }

    /** Creates the service as the system does for a start request, with its speech engine ready. */
    static <T extends Service> T runService(Class<T> serviceClass, Intent started) {
        assertNotNull("no service was started", started);
        ServiceController<T> controller = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
        // Fires the engine's init callback with SUCCESS, so the service goes on to speak straight
        // away.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller.get();
    }

    static ShadowTextToSpeech speech() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
