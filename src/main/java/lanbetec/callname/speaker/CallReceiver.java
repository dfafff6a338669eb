/*
 * Turns phone-state broadcasts into starts and stops of CallServices, the service that speaks the
 * caller's name. On a ringing state it looks up the incoming number in the contacts, stores the
 * display name in the static callerName for CallServices to read, and starts the service if the
 * ringer mode and the "SpeakCallerName" preferences allow it. Idle and off-hook states stop the
 * service and set the CALL_STATUS flag to false; any other state also empties callerName. Start
 * and stop both check the running-services list first, so repeated broadcasts do not send
 * duplicate commands.
 */
package lanbetec.callname.speaker;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.List;

public class CallReceiver extends BroadcastReceiver {
    private AudioManager audioManager;
    Intent service_intent;
    Intent smsServices;
    Context mContext;
    public static String callerName;
    static int countRepeatSpeakingName = 1;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor prefEditor;

    @Override
    public void onReceive(Context context, Intent intent) {


        mContext = context;
        sharedPref = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        service_intent = new Intent(mContext, CallServices.class);
        smsServices = new Intent(mContext, SMSServices.class);
        countRepeatSpeakingName = 1;
        String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);


        if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (getCallStatus(context))
                setCallStatus(true, context);


            // Set before startCallService below so the first announcement already finds it; the
            // value is "Unknown" when no contact matches the number.
            callerName = getContactName(number);


            // Silent and vibrate modes announce only when their opt-in preference is true, and
            // both default to false; normal mode calls startCallService with no preference check.
            // Any other ringer mode starts nothing.
            switch (this.audioManager.getRingerMode()) {

                case AudioManager.RINGER_MODE_SILENT:
                    if (sharedPref.getBoolean("AnnouncewhileSilentMode", false)) {
                        startCallService(context);
                    }
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (sharedPref.getBoolean("AnnouncewhileVibrationMode", false)) {
                        startCallService(context);
                    }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    startCallService(context);
                    break;
            }
        } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            stopCallService(mContext);
            setCallStatus(false, context);

        } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            stopCallService(mContext);
            setCallStatus(false, context);
        } else {
            // Clears the name so a caller from an earlier call is not kept.
            callerName = "";
            stopCallService(mContext);
        }

    }

    /**
     * Reads CALL_STATUS from the same "SpeakCallerName" file as the ringer preferences; the result
     * is false when the flag was never written.
     */
    private boolean getCallStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SpeakCallerName",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("CALL_STATUS", false);

    }

    /**
     * commit writes synchronously before returning, so a read right after it sees the new value.
     */
    private void setCallStatus(boolean status, Context context) {
        prefEditor = context.getSharedPreferences("SpeakCallerName",
                Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("CALL_STATUS", status);
        prefEditor.commit();

    }


    /**
     * Walks the running services and reports whether one has the CallServices class name. The name
     * is a string literal, so it must be changed if the class is renamed or moved. Any exception
     * while querying is printed and yields false.
     */
    public boolean isCallServiceRunning(Context context) {
        try {

            String cls = "lanbetec.callname.speaker.CallServices";
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service rather than a capped count.
            serviceInfos = manager.getRunningServices(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> iterator = serviceInfos.iterator();

            do {

                if (!iterator.hasNext()) {
                    break;
                }

                if (cls.equals(iterator.next().service.getClassName())) {
                    return true;
                }
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void startCallService(Context context) {

        if (!isCallServiceRunning(context))
            context.startService(new Intent(context, CallServices.class));
    }

    public void stopCallService(Context context) {

        if (isCallServiceRunning(context))
            context.stopService(new Intent(context, CallServices.class));
    }

    /**
     * Queries the contacts PhoneLookup filter with the URI-encoded number and returns the first
     * row's display name, or "Unknown" when no row matches. mContext must already be set, which
     * onReceive does first.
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
