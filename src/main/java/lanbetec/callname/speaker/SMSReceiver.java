/*
 * Handles incoming SMS broadcasts. The PDUs are decoded, the sender of the first part is looked up
 * in the contacts, and the full text is kept in static fields that SMSServices reads. The service
 * is then stopped and started again, subject to the ringer mode and the same "SpeakCallerName"
 * preferences used for calls. Each SMS also replaces a phone-state listener that starts or stops
 * SMSServices, according to announceWhenCallReceived, when a call goes off-hook.
 */
package lanbetec.callname.speaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

public class SMSReceiver extends BroadcastReceiver {
    Context mContext;
    final SmsManager sms = SmsManager.getDefault();
    /**
     * Static so SMSServices can read them. message is rebuilt on each broadcast; senderName holds a
     * contact name or "Unknown".
     */
    public static String message = "", senderName = null;
    private SharedPreferences sharedPref;
    AudioManager am;
    Intent smsServices, callServices;
    /** The call-state listener of the last SMS; the next SMS replaces it. */
    static PhoneStateListener callStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.callServices = new Intent(context, CallServices.class);
        this.smsServices = new Intent(context, SMSServices.class);
        this.mContext = context;
        Bundle bundle = intent.getExtras();
        sharedPref = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

        if (bundle != null) {
            try {
                // pdus holds one byte array per SMS part. If the key is missing, the length read
                // fails, and the catch below prints it and skips announcing.
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                // A long message arrives as several PDUs; their bodies are joined as they are,
                // so "Hello " and "world" become "Hello world".
                SmsMessage[] currentMessage = new SmsMessage[pdusObj.length];
                message = "";
                for (int i = 0; i < currentMessage.length; i++) {
                    // From API 23 the broadcast's format extra is passed so each PDU is decoded
                    // with the right encoding; older releases use the one-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String format = bundle.getString("format");
                        currentMessage[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i], format);
                    } else {
                        currentMessage[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    }

                    // Only the first part sets the sender; every part of one message shares it.
                    if (i == 0)
                        senderName = getContactName(currentMessage[i].getDisplayOriginatingAddress());

                    message += currentMessage[i].getDisplayMessageBody();

                }

                // SMSServices speaks only from onInit, which follows onCreate, and its
                // onStartCommand does nothing. The stop before each start is therefore what lets a
                // running instance be replaced and the new message spoken. Silent and vibrate
                // modes need their opt-in flags.
                switch (am.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        if (sharedPref.getBoolean("AnnouncewhileSilentMode", false)) {
                            context.stopService(new Intent(context, SMSServices.class));
                            context.startService(new Intent(context, SMSServices.class));
                        }
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        if (sharedPref.getBoolean("AnnouncewhileVibrationMode", false)) {
                            context.stopService(new Intent(context, SMSServices.class));
                            context.startService(new Intent(context, SMSServices.class));
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        context.stopService(new Intent(context, SMSServices.class));
                        context.startService(new Intent(context, SMSServices.class));
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This runs even when decoding failed. The earlier listener is unregistered first, so this
        // class keeps one listener at a time; callStateListener is static so the receiver instance
        // of the next broadcast can find it.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); // TelephonyManager object
        if (callStateListener != null)
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        telephony.listen(callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    // Off-hook means a call is active. With announceWhenCallReceived on, a start
                    // is sent; with it off, any SMS announcement still running is stopped.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Reads through the sharedPref field of the receiver instance that
                        // registered this listener.
                        if (sharedPref.getBoolean("announceWhenCallReceived", false))
                            context.startService(smsServices);
                        else context.stopService(smsServices);
                        break;
                    // Idle and ringing leave the service as it is.
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                }
            }

        }, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Does the same lookup as CallReceiver: PhoneLookup with the URI-encoded address, returning
     * the first display name or "Unknown". mContext is set at the start of onReceive, before this
     * is called.
     */
    public String getContactName(final String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = "Unknown";
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        cursor.close();

        return contactName;
    }

}
