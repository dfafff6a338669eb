/*
 * Watches system settings and stops SMSServices when the music volume has really changed since the
 * last value seen. It stops the service only while the "volumeUpDown" preference is on, and that
 * preference defaults to true.
 */
package lanbetec.callname.speaker;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Registered by SMSServices on Settings.System: a change of the music volume, the stream the
 * announcement plays on, stops SMSServices while "volumeUpDown" is on.
 */
public class VolumeDetecor extends ContentObserver {

    private final Context context;
    private final AudioManager audioManager;
    private int previousVolume;

    public VolumeDetecor(Context context, Handler handler) {
        super(handler);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starting from the current volume means a settings change that leaves this volume alone
        // does not count as a move.
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Other settings changes also fire onChange, so comparing volumes filters them out. The
        // stored value is updated before the preference is checked.
        if (currentVolume == previousVolume)
            return;
        previousVolume = currentVolume;

        if (context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).getBoolean("volumeUpDown", true))
            context.stopService(new Intent(context, SMSServices.class));
    }
}
