package lanbetec.callname.speaker;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.SeekBar;

/**
 * Sets the two volumes CallServices.volumeBalancing moves: the ring volume and the music volume
 * the announcements play on. Each bar starts at its stream's current volume out of its maximum.
 */
public class VolumeControl extends Activity {

	private AudioManager audioManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume_control);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		bindStream(findViewById(R.id.ringVolumeBar), AudioManager.STREAM_RING);
		bindStream(findViewById(R.id.musicVolumeBar), AudioManager.STREAM_MUSIC);
	}

	private void bindStream(SeekBar seekBar, final int stream) {
		seekBar.setMax(audioManager.getStreamMaxVolume(stream));
		seekBar.setProgress(audioManager.getStreamVolume(stream));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				audioManager.setStreamVolume(stream, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
}
