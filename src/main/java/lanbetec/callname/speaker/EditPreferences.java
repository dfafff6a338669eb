/*
 * Shows the preference screen built from the preferences XML resource. Each time the screen
 * resumes or pauses, it copies the stored ringtone, notification and alarm choices into the
 * system's default sounds through RingtoneManager.
 */
package lanbetec.callname.speaker;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class EditPreferences extends PreferenceActivity{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}


	@Override
	protected void onResume() 
	{
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Keys are read from the app's default preferences. When a key is missing, the string
		// "<unset>" is parsed and written as the URI.
		RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_RINGTONE,Uri.parse(prefs.getString("ringtone", "<unset>")));
		RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_NOTIFICATION,Uri.parse(prefs.getString("notification", "<unset>")));
		RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_ALARM,Uri.parse(prefs.getString("alarm", "<unset>")));
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_RINGTONE,Uri.parse(prefs.getString("ringtone", "<unset>")));
		RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_NOTIFICATION,Uri.parse(prefs.getString("notification", "<unset>")));
		RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_ALARM,Uri.parse(prefs.getString("alarm", "<unset>")));
	};
}
