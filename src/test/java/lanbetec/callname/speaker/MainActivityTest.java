/*
 * Drives MainActivity and the screens it opens through real clicks, then checks the
 * "SpeakCallerName" preferences each control writes. One test follows a settings choice all the
 * way into a spoken call announcement. Preferences persist across launches within a test, which
 * the counter and re-launch checks depend on. Dialog choices go through the latest AlertDialog's
 * shadow, and opened() builds the next requested screen from its intent.
 */
package lanbetec.callname.speaker;

import static lanbetec.callname.speaker.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() {
        prefs = app().getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup runs the activity to resumed, and idling flushes work it posted to the main looper
        // before any check.
        idle();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void chooseInLatestDialog(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
        // A choice must also close the dialog; a dialog left open fails here.
        assertFalse(dialog.isShowing());
    }

    /** The screen the app asked to open last, created as the system would. */
    private <T extends android.app.Activity> T opened(Class<T> screen) {
        // Consumes the next started activity, and the class check gives a clear failure when the
        // wrong screen opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void mainScreenShowsDefaultsAndWritesEachTick() {
        launch();
        int[] on = { R.id.call_checkbox, R.id.sms_checkbox, R.id.volume_stop_announcement_chkbx };
        int[] off = { R.id.content_sms_checkbox, R.id.announce_in_silent_mode_chkBx, R.id.announce_in_vibrate_mode_chkBx,
                R.id.announce_in_call_active_chkBx, R.id.allow_volume_lower_announcing };
        for (int id : on)
            assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
        for (int id : off)
            assertFalse(((CheckBox) activity.findViewById(id)).isChecked());
        // The defaults shown are not written back, so the keys stay absent until a box is clicked.
        assertTrue("onCreate writes no box back", !prefs.contains("call") && !prefs.contains("smsContent"));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // Opening the main screen also sends a stop request for SMSServices.
        assertEquals(SMSServices.class.getName(), stoppedService().getComponent().getClassName());

        click(R.id.content_sms_checkbox);
        click(R.id.call_checkbox);
        assertTrue(prefs.getBoolean("smsContent", false));
        assertFalse(prefs.getBoolean("call", true));
        // A fresh launch reads the stored value back into the box.
        assertTrue(((CheckBox) launch().findViewById(R.id.content_sms_checkbox)).isChecked());
    }

    @Test
    public void launchCounterCyclesOneTwoThree() {
        // COUNT_BACK counts launches 1, 2, 3 and wraps to 1 on the fourth.
        int[] expected = { 1, 2, 3, 1 };
        for (int count : expected) {
            launch();
            assertEquals(count, prefs.getInt("COUNT_BACK", 0));
        }
    }

    @Test
    public void delayDialogStoresOptionAndMilliseconds() {
        launch();
        click(R.id.delayAnnounceBtn);
        // Index 3 stores 4000 ms alongside the index itself; index 0 stores 0 ms.
        chooseInLatestDialog(3);
        assertEquals(3, prefs.getInt("DelaySpeakingOption", -1));
        assertEquals(4000, prefs.getInt("DelayInMilliSeconds", -1));
        click(R.id.delayAnnounceBtn);
        chooseInLatestDialog(0);
        assertEquals(0, prefs.getInt("DelayInMilliSeconds", -1));
    }

    @Test
    public void repeatDialogStoresCountWithContinuousAsHundred() {
        launch();
        click(R.id.repeatAnnounceBtn);
        // Index 0 is the continuous option, stored as a count of 100; index 6 stores 10.
        chooseInLatestDialog(0);
        assertEquals(0, prefs.getInt("RepeatSpeakingOption", -1));
        assertEquals(100, prefs.getInt("RepeatSpeakCount", -1));
        click(R.id.repeatAnnounceBtn);
        chooseInLatestDialog(6);
        assertEquals(10, prefs.getInt("RepeatSpeakCount", -1));
    }

    @Test
    public void resetClearsPreferencesAndRestartsOnlyOnYes() {
        launch();
        prefs.edit().putBoolean("call", false).putInt("RepeatSpeakCount", 8).commit();

        click(R.id.reset_default);
        // "No" leaves the stored values untouched. "Yes" empties the whole preference file,
        // finishes this screen and starts MainActivity again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("call", true));

        click(R.id.reset_default);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ringtoneScreenCopiesChoicesIntoSystemDefaults() {
        launch();
        click(R.id.btnRingtone);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The ringtone goes into the default shared preferences before EditPreferences is created.
        // Creating the screen copies it into the system default ringtone, which the last assertion
        // reads.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("ringtone", tone.toString()).commit();
        ActivityController<EditPreferences> screen = Robolectric.buildActivity(EditPreferences.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        assertNotNull(screen.get().findPreference("alarm"));
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void volumeScreenMovesTheRingVolume() {
        launch();
        click(R.id.btnVolume);
        VolumeControl screen = opened(VolumeControl.class);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        SeekBar ring = screen.findViewById(R.id.ringVolumeBar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), ring.getMax());

        // setProgress from code still fires onProgressChanged, and the listener ignores fromUser,
        // so the stream follows the bar's value.
        ring.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void settingsScreenChoicesReachTheSpeechEngine() {
        launch();
        click(R.id.btnSetting);
        Settings screen = opened(Settings.class);
        screen.findViewById(R.id.languageBtn).performClick();
        // The stored default "eng" is the first entry of Settings.LANGUAGES, so item 0 starts
        // checked. Item 1 is "spa", and rate item 4 is 1.5.
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        chooseInLatestDialog(1);
        screen.findViewById(R.id.rateBtn).performClick();
        chooseInLatestDialog(4);
        assertEquals("spa", prefs.getString("key1", "eng"));
        assertEquals(1.5f, prefs.getFloat("rate", 1.0f), 0f);

        installContacts();
        // Spanish is made available so the call below speaks with the stored "spa" voice rather
        // than opening the install screen.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        runService(CallServices.class, startedService());
        assertEquals("spa", speech().getCurrentLanguage().getISO3Language());
        assertEquals("Alice is calling you", speech().getLastSpokenText());
    }

    @Test
    public void exitDialogCancelsExitsAndOpensStorePages() {
        launch();
        activity.onBackPressed();
        // Cancel only dismisses the dialog, and a second back press brings up a new one for the
        // store and exit checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.CancelDialog).performClick();
        assertFalse(dialog.isShowing());

        activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        int[] images = { R.id.callbsmslocker, R.id.love_calculator, R.id.clap_flashlight, R.id.transparentcaller };
        // Each of the four images opens a VIEW intent on a store details page over https. Exit
        // then dismisses the dialog and finishes the activity.
        for (int id : images) {
            dialog.findViewById(id).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        }
        dialog.findViewById(R.id.ExitApp).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
