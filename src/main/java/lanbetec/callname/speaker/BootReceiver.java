/*
 * Starts SMSServices and then CallServices whenever any broadcast reaches this receiver; the
 * intent's action and extras are not checked. Both services return START_STICKY from
 * onStartCommand.
 */
package lanbetec.callname.speaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent smsServicesIntent = new Intent(context, SMSServices.class);
        context.startService(smsServicesIntent);

        Intent callServicesIntent =new Intent(context,CallServices.class);
        context.startService(callServicesIntent);
    }

}
