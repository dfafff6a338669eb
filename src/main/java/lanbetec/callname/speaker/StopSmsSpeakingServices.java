package lanbetec.callname.speaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the notification SMSServices posts while it reads a message: stopping the service
 * stops and shuts its speech down in SMSServices.onDestroy.
 */
public class StopSmsSpeakingServices extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopService(new Intent(this, SMSServices.class));
        finish();
    }
}
