/*
 * Speaks the current caller's name a configurable number of times while a call rings. onCreate
 * reads the delay and repeat count and starts a TextToSpeech engine. Once the engine reports
 * success in onInit, the language is set and callRunnable begins a loop that speaks, waits and
 * reposts itself on the handler until the count is used up, then stops the service. The name comes
 * from the static CallReceiver.callerName, so the text can change between repetitions. When the
 * volume option is on, each announcement lowers the ring volume and raises the music volume, and
 * the finished utterance restores them.
 */
package lanbetec.callname.speaker;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CallServices extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

    private TextToSpeech textToSpeech;
    Context mContext;
    /**
     * Set true in onCreate. volumeBalancing lowers the ring stream to 1 while it is true and
     * otherwise re-applies the current level.
     */
    boolean PauseRingtone;
    private SharedPreferences sharedPreferences;
    /**
     * delayAnnouncement is the pause in milliseconds between repetitions; repeatAnnouncement is
     * how many times the name is spoken.
     */
    int delayAnnouncement, repeatAnnouncement;
    private Runnable callRunnable = new Runnable() {

        @Override
        public void run() {
            // count starts at 1 and is checked before speaking. With the default repeat of 4, the
            // name is spoken at counts 1 to 4 and the fifth run stops the service: four
            // announcements, 4500 ms apart by default.
            if (count <= repeatAnnouncement) {
                speakOut();
                count++;
                try {
                    // The delay runs from this post, not from the end of the utterance.
                    handler.postDelayed(callRunnable, delayAnnouncement);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            } else
                stopService(new Intent(CallServices.this, CallServices.class));

        }
    };

    /**
     * Shared with callRunnable and reset only by a new instance, so one service instance runs the
     * loop once.
     */
    int count = 1;
    int currentRingVolume = 1;

    /**
     * Created while the service object is constructed on the main thread, so callRunnable and
     * speakOut run there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        mContext = this;

        textToSpeech = new TextToSpeech(this, this);
        PauseRingtone = true;
        sharedPreferences = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

        // 1500 ms is added to the stored delay: the default 3000 gives 4500 ms between
        // repetitions, and a stored 0 still gives 1500.
        delayAnnouncement = sharedPreferences.getInt("DelayInMilliSeconds", 3000) + 1500;
        repeatAnnouncement = sharedPreferences.getInt("RepeatSpeakCount", 4);
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {

                // key1 holds a language code, "eng" when unset; it becomes a Locale with no
                // country.
                Locale locale = new Locale(sharedPreferences.getString("key1", "eng"));

                // When the voice data is not reported as available, the engine's install-data
                // screen is opened in a new task, since a service has no task of its own.
                // setLanguage is still tried right after.
                if (textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(
                            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    ArrayList<String> languages = new ArrayList();
                    languages.add(sharedPreferences.getString("key1", "eng"));
                    installIntent.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, languages);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                }

                int result = textToSpeech.setLanguage(locale);

                // A missing or unsupported language leaves the service running without speaking.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                } else {
                    // Announcing starts only once the engine is ready. With "call" off, the
                    // service stays idle until CallReceiver stops it.
                    if (sharedPreferences.getBoolean("call", true)) {
                        callRunnable.run();
                    }
                }
            } else if (status == TextToSpeech.ERROR) {
                Log.e("Engine", "Unable to initialize Text-To-Speech engine");

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onUtteranceCompleted(final String uttId) {
        // Stops the service for any utterance id.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed. The
        // recreated instance runs onCreate and onInit again, and so starts announcing again.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started and stopped.
        return null;
    }

    /**
     * Reads CallReceiver.callerName on every repeat. QUEUE_FLUSH drops any unfinished earlier
     * utterance.
     */
    public void speakOut() {
        try {
            String callerName = CallReceiver.callerName;
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceID");

            boolean allowVolumeToLower = sharedPreferences.getBoolean("allowVolumeLower", false);

            // "Unknown" comes from CallReceiver.getContactName when no contact matches. That
            // value, in any letter case, selects the generic unknown-caller phrase instead of the
            // word itself being read aloud.
            if (callerName.equalsIgnoreCase("Unknown")) {
                String text = new StringBuilder()
                        .append(getResources().getString(R.string.an_unknown))
                        .append(" ")
                        .append(getResources().getString(R.string.is_calling_you)).toString();

                // Volumes are changed before speak so the utterance plays at the raised music
                // level.
                if (allowVolumeToLower)
                    volumeBalancing();
                else
                    Log.d("Volumer", "False");

                // The rate is reapplied before each utterance; 1.0 is normal speed.
                textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);

            } else {
                String text = new StringBuilder().append(callerName).append(" ")
                        .append(getResources().getString(R.string.is_calling_you)).toString();

                if (allowVolumeToLower)
                    volumeBalancing();
                else
                    Log.d("Volumer", "False");


                textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops ring volume to 1 while PauseRingtone is set and raises music to its maximum. When an
     * utterance finishes, both go back to the levels read here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void volumeBalancing() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        final int currentMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Kept in a field so onDone restores the ring level read by the latest call; the music
        // level uses a captured local instead.
        currentRingVolume = currentVolume;
        System.out.println("Music Volume:" + currentMusic);

        if (PauseRingtone) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, AudioManager.FLAG_SHOW_UI);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, currentVolume, AudioManager.FLAG_SHOW_UI);
        }

        // Music goes to the stream maximum. TTS output uses that stream by default, so the name is
        // heard over the lowered ringtone.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // Each call replaces the listener, so only the latest captured music level is restored.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                System.out.println("done");
                audioManager.setStreamVolume(AudioManager.STREAM_RING, currentRingVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentMusic, 0);
            }
        });

    }

    @Override
    public void onDestroy() {

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        // Removing the callback drops any repetition still queued; otherwise the runnable would
        // run against a shut-down engine.
        handler.removeCallbacks(callRunnable);
        super.onDestroy();
    }


}
