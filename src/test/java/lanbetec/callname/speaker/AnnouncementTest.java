/*
 * Exercises the announcement flow end to end. Each test sends phone-state and SMS broadcasts
 * through Host, runs whichever service the receiver asked to start, then reads what the shadow
 * speech engine spoke, which notifications were posted and how stream volumes moved. Host's
 * contact table maps "5551234" to Alice, so any other number is unknown. Each read of a started or
 * stopped service intent removes it from its queue, which is why some tests read a stop request
 * only to discard it.
 */
package lanbetec.callname.speaker;

import static lanbetec.callname.speaker.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {

    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        installContacts();
        // Only US English is made available to the shadow engine. The tests that expect no install
        // screen rely on it, and the "deu" test relies on German being absent.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        prefs = app().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Makes ActivityManager list CallServices as running. The tests below show that a ringing
     * broadcast then starts nothing, and that idle or offhook then stop the service.
     */
    private void callServicesRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), CallServices.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void ringingCallSpeaksTheContactNameRepeatCountTimes() {
        // Two repetitions and no start delay, so the first line is spoken as soon as the engine
        // reports ready.
        prefs.edit().putInt("RepeatSpeakCount", 2).putInt("DelayInMilliSeconds", 0).commit();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));

        runService(CallServices.class, startedService());
        assertEquals("Alice is calling you", speech().getLastSpokenText());
        assertNull("no install screen over the call", shadowOf(app()).getNextStartedActivity());
        // Advancing the main looper by 1.5 seconds lets the second repetition run. A further 1.5
        // seconds adds nothing, so the count of 2 acts as a limit, after which a stop request for
        // CallServices is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, speech().getSpokenTextList().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, speech().getSpokenTextList().size());
        assertEquals(CallServices.class.getName(), stoppedService().getComponent().getClassName());
    }

    @Test
    public void unknownCallerIsAnnouncedAsUnknownAndLowersTheRingWhenAllowed() {
        prefs.edit().putBoolean("allowVolumeLower", true).commit();
        // Ring 5 and music 2 are the levels to be restored. During the announcement the ring drops
        // to 1 and music goes to the stream maximum, and the utterance's onDone puts both back.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));

        runService(CallServices.class, startedService());
        assertEquals("An unknown is calling you", speech().getLastSpokenText());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Calling onDone with the call's utterance id is what triggers the volume restore.
        speech().getUtteranceProgressListener().onDone("utteranceID");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aMissingVoiceOpensItsInstallScreenInANewTask() {
        // German is stored but never made available, so the call service and then the SMS service
        // should each open the voice-data install screen once.
        prefs.edit().putString("key1", "deu").commit();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        runService(CallServices.class, startedService());
        broadcast(sms("5551234", "Hello"));
        runService(SMSServices.class, startedService());

        // Two install intents are expected, one per service. Each carries the stored three-letter
        // code and FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity is started from a
        // service context.
        for (int i = 0; i < 2; i++) {
            Intent install = shadowOf(app()).getNextStartedActivity();
            assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
            assertEquals(Collections.singletonList("deu"), install.getStringArrayListExtra("checkVoiceDataFor"));
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    @Test
    public void callRingerRules() {
        // Each ringer mode blocks the announcement until its own opt-in preference is stored. Only
        // then is the broadcast accepted and CallServices started.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        assertNull(startedService());
        prefs.edit().putBoolean("AnnouncewhileSilentMode", true).commit();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        assertEquals(CallServices.class.getName(), startedService().getComponent().getClassName());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        assertNull(startedService());
        prefs.edit().putBoolean("AnnouncewhileVibrationMode", true).commit();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        assertEquals(CallServices.class.getName(), startedService().getComponent().getClassName());

        // With CallServices already reported as running, even normal mode starts no second copy.
        callServicesRunning();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        assertNull("already announcing", startedService());
    }

    @Test
    public void idleAndOffhookStopTheCallAnnouncement() {
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertNull("nothing runs, nothing to stop", stoppedService());

        // Once the service is running, idle and offhook each end the announcement with their own
        // stop request.
        callServicesRunning();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(CallServices.class.getName(), stoppedService().getComponent().getClassName());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        assertEquals(CallServices.class.getName(), stoppedService().getComponent().getClassName());
    }

    @Test
    public void smsIsAnnouncedWithItsContentAndANotification() {
        prefs.edit().putBoolean("smsContent", true).commit();
        broadcast(sms("5551234", "Hello"));

        // The receiver's first request is a stop of SMSServices and only then a start; the stop is
        // taken off the queue here.
        assertEquals(SMSServices.class.getName(), stoppedService().getComponent().getClassName());
        SMSServices service = runService(SMSServices.class, startedService());
        assertEquals("You have a message from Alice and the message is Hello", speech().getLastSpokenText());
        assertNull("no install screen after a reading", shadowOf(app()).getNextStartedActivity());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With content reading on, a notification with id 111 is posted and flagged to alert only
        // once.
        Notification posted = shadowOf(notifications).getNotification(111);
        assertEquals(Notification.FLAG_ONLY_ALERT_ONCE, posted.flags & Notification.FLAG_ONLY_ALERT_ONCE);

        // Finishing utterance "111" cancels the notification and makes the service stop itself.
        speech().getUtteranceProgressListener().onDone("111");
        assertEquals(0, shadowOf(notifications).size());
        assertTrue("the reading is over", shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void multiPartSmsFromAnUnknownNumberIsJoined() {
        // "sms" is false yet the message is still read. Its two PDUs, "Hello " and "world", come
        // out as one spoken text, and the unknown sender is called "unknown number".
        prefs.edit().putBoolean("sms", false).putBoolean("smsContent", true).commit();
        broadcast(sms("5550000", "Hello ", "world"));

        runService(SMSServices.class, startedService());
        assertEquals(Collections.singletonList("You have a message from unknown number and the message is Hello world"),
                speech().getSpokenTextList());
    }

    @Test
    public void smsSenderOnlyByDefaultAndRingerRules() {
        // By default only the sender's name is read and no notification is posted. Silent and
        // vibrate modes then each block reading until their opt-in is stored.
        broadcast(sms("5551234", "Hello"));
        stoppedService();
        runService(SMSServices.class, startedService());
        assertEquals("You have a message from Alice", speech().getLastSpokenText());
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        broadcast(sms("5551234", "Hello"));
        assertNull(startedService());
        prefs.edit().putBoolean("AnnouncewhileSilentMode", true).commit();
        broadcast(sms("5551234", "Hello"));
        assertEquals(SMSServices.class.getName(), startedService().getComponent().getClassName());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        broadcast(sms("5551234", "Hello"));
        assertNull(startedService());
        prefs.edit().putBoolean("AnnouncewhileVibrationMode", true).commit();
        broadcast(sms("5551234", "Hello"));
        assertEquals(SMSServices.class.getName(), startedService().getComponent().getClassName());
    }

    @Test
    public void tappingTheNotificationStopsTheReading() {
        prefs.edit().putBoolean("smsContent", true).commit();
        broadcast(sms("5551234", "Hello"));
        stoppedService();
        runService(SMSServices.class, startedService());

        Notification posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The shadow exposes the intent wrapped in the notification's pending intent, which
        // targets StopSmsSpeakingServices.
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(StopSmsSpeakingServices.class.getName(), tapped.getComponent().getClassName());

        // Creating that activity is enough, since its onCreate stops SMSServices.
        Robolectric.buildActivity(StopSmsSpeakingServices.class, tapped).create();
        assertEquals(SMSServices.class.getName(), stoppedService().getComponent().getClassName());
    }

    @Test
    public void volumeChangeStopsTheReadingOnlyWithVolumeUpDown() {
        broadcast(sms("5551234", "Hello"));
        stoppedService();
        runService(SMSServices.class, startedService());

        // The music volume must differ from the last value seen, since VolumeDetecor ignores
        // changes that leave it equal; 3 and then 5 both differ. notifyChange on the
        // Settings.System URI fires the observer, and idle runs its callback.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        app().getContentResolver().notifyChange(android.provider.Settings.System.CONTENT_URI, null);
        idle();
        assertEquals(SMSServices.class.getName(), stoppedService().getComponent().getClassName());

        // With "volumeUpDown" off, the same kind of change no longer stops the reading.
        prefs.edit().putBoolean("volumeUpDown", false).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app().getContentResolver().notifyChange(android.provider.Settings.System.CONTENT_URI, null);
        idle();
        assertNull(stoppedService());
    }

    @Test
    public void bootStartsBothServices() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SMSServices.class.getName(), startedService().getComponent().getClassName());
        assertEquals(CallServices.class.getName(), startedService().getComponent().getClassName());
    }

    @Test
    public void smsDuringACallFollowsAnnounceWhenCallReceived() {
        // Two messages leave two stop requests, and the starts are cleared, so both queues are
        // empty before the call state changes.
        broadcast(sms("5551234", "Hello"));
        broadcast(sms("5551234", "Hello"));
        shadowOf(app()).clearStartedServices();
        stoppedService();
        stoppedService();
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);

        // Going offhook while "announceWhenCallReceived" is unset stops SMSServices once and
        // starts nothing, even though two messages were received.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertNull(startedService());
        assertEquals(SMSServices.class.getName(), stoppedService().getComponent().getClassName());
        assertNull("one call-state listener for two messages", stoppedService());

        prefs.edit().putBoolean("announceWhenCallReceived", true).commit();
        // The state returns to idle first so that offhook is a fresh change the listener sees.
        // With the preference on, it now starts SMSServices.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertEquals(SMSServices.class.getName(), startedService().getComponent().getClassName());
    }
}
