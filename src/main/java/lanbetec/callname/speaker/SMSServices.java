/*
 * Announces the latest SMS by speech and then stops itself. onCreate opens the "SpeakCallerName"
 * preferences, starts a TextToSpeech engine and registers a VolumeDetecor as an observer of system
 * settings. When the engine reports success, onInit installs a completion listener, sets the
 * language and calls speakOut, which reads the static sender and text that SMSReceiver stored and
 * may post a notification. When the utterance finishes, the listener cancels that notification and
 * calls stopSelf. onDestroy shuts the engine down and unregisters the observer. Since speaking
 * happens only from onInit, each new message needs a fresh instance.
 */
package lanbetec.callname.speaker;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SMSServices extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private TextToSpeech textToSpeech;
    private Context mContext;
    /**
     * Serves as the notification id, the pending-intent request code and, as text, the utterance
     * id; this is how the completion code ties a finished utterance to the notification.
     */
    public int mId = 111;
    private VolumeDetecor volumeDetecor;
    /**
     * Set by showNotification and null until then, which both cancel paths check.
     */
    public static NotificationManager mNotificationManager;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        sharedPreferences = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

        textToSpeech = new TextToSpeech(this, this);
        volumeDetecor = new VolumeDetecor(this, new Handler());
        // notifyForDescendants is true, so a change to any setting under Settings.System reaches
        // the observer.
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeDetecor);
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                // API 16 and later use UtteranceProgressListener. Older releases fall back to
                // onUtteranceCompleted in this class. Both cancel the notification and stop the
                // service.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onError(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // the notification exists only when the message content was read
                            if (utteranceId.equals(mId + "") && mNotificationManager != null) {
                                mNotificationManager.cancel(mId);
                                Log.d("testing", utteranceId);
                            }
                            stopSelf();
                        }
                    });
                } else {
                    textToSpeech.setOnUtteranceCompletedListener(SMSServices.this);
                }

                // Uses the same language setup as CallServices: key1 with default "eng", and the
                // install-data screen opened in a new task when the voice is not available.
                Locale locale = new Locale(sharedPreferences.getString("key1", "eng"));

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

                // In this branch nothing is spoken, so neither completion path runs and the
                // service remains until something stops it, such as the next SMS.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.i("Language: ", "Language is not Available");
                } else {
                    boolean readSms = sharedPreferences.getBoolean("smsContent", false);

                    // Speaks when either the sender announcement or content reading is on.
                    if (sharedPreferences.getBoolean("sms", true) || readSms) {
                        speakOut();
                    }
                }
            } else if (status == TextToSpeech.ERROR) {
                Log.i("Not Initialize: ", "Text-To-Speech engine");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void speakOut() {
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            // Every utterance below shares this id, so whichever one finishes reaches the
            // cancel-and-stop code.
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, mId + "");

            // sms defaults to true, so the sender is announced unless the option is turned off.
            if (sharedPreferences.getBoolean("sms", true)) {

                String senderName = SMSReceiver.senderName;

                // "Unknown" from SMSReceiver.getContactName selects the unknown-number phrase in
                // place of a name.
                if (senderName.equalsIgnoreCase("Unknown")) {
                    String text = new StringBuilder()
                            .append(getResources().getString(R.string.you_have_a_message_from)).append(" ")
                            .append(getResources().getString(R.string.unknown_number)).toString();
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                    // Hyphens are replaced with spaces across the whole text; for example "12-30"
                    // is read as "12 30".
                    textToSpeech.speak(text.replace("-", " "), TextToSpeech.QUEUE_FLUSH, map);
                } else {
                    String text = new StringBuilder().append(getResources().getString(R.string.you_have_a_message_from)).append(" ").append(senderName).toString();
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                    textToSpeech.speak(text.replace("-", " "), TextToSpeech.QUEUE_FLUSH, map);
                }
            }

            // When both options are on, this second speak uses QUEUE_FLUSH and discards the
            // sender-only announcement if it has not finished. The content version names the
            // sender as well.
            if (sharedPreferences.getBoolean("smsContent", false)) {
                String senderName = SMSReceiver.senderName, message = SMSReceiver.message;

                if (senderName.equalsIgnoreCase("Unknown")) {
                    String text = new StringBuilder()
                            .append(getResources().getString(R.string.you_have_a_message_from))
                            .append(" ").append(getResources().getString(R.string.unknown_number))
                            .append(" ").append(getResources().getString(R.string.and_the_message_is)).append(" ")
                            .append(message).toString();
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                    textToSpeech.speak(text.replace("-", " "), TextToSpeech.QUEUE_FLUSH, map);
                    // Posted right after the speech is queued, so it shows while the message is
                    // being read; the completion paths cancel it by mId.
                    showNotification();
                } else {
                    String text = new StringBuilder().append(getResources().getString(R.string.you_have_a_message_from)).append(" ")
                            .append(senderName).append(" ").append(getResources().getString(R.string.and_the_message_is))
                            .append(" ").append(message).toString();
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                    textToSpeech.speak(text.replace("-", " "), TextToSpeech.QUEUE_FLUSH, map);
                    showNotification();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void showNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.announcing))
                        .setContentText(getResources().getString(R.string.remove_tab)).setAutoCancel(true);


        Intent resultIntent = new Intent(this, StopSmsSpeakingServices.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(StopSmsSpeakingServices.class);

        stackBuilder.addNextIntent(resultIntent);
        // FLAG_UPDATE_CURRENT with request code mId reuses one pending intent across messages and
        // updates its extras instead of creating another.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        mId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification smsShow = mBuilder.build();
        // ONLY_ALERT_ONCE keeps a re-post under the same id from alerting again; AUTO_CANCEL
        // removes the notification when it is tapped.
        smsShow.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        // The fixed id makes each new SMS notification replace the earlier one rather than stack.
        mNotificationManager.notify(mId, smsShow);
    }

    @Override
    public void onDestroy() {
        // stop drops queued speech before shutdown releases the engine.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        try {
            // The catch keeps a failure here from skipping super.onDestroy.
            getContentResolver().unregisterContentObserver(volumeDetecor);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Used below API 16. It cancels the notification once the utterance with id mId ends, and
     * stops the service.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        if (utteranceId.equals(mId + "") && mNotificationManager != null) {
            mNotificationManager.cancel(mId);
        }
        stopSelf();
    }

}
