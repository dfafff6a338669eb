package lanbetec.callname.speaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.Arrays;

/**
 * Chooses the voice language ("key1", a three-letter ISO 639 code given to new Locale) and the
 * speech rate ("rate") that CallServices and SMSServices read from the "SpeakCallerName"
 * preferences. Each choice is committed as soon as it is tapped.
 */
public class Settings extends Activity implements View.OnClickListener {

	static final String[] LANGUAGES = { "eng", "spa", "fra", "deu", "ita", "por", "hin" };
	static final float[] RATES = { 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f };

	private SharedPreferences sharedPreferences;
	AlertDialog levelDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		sharedPreferences = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

		findViewById(R.id.languageBtn).setOnClickListener(this);
		findViewById(R.id.rateBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.languageBtn:
			languageOption();
			break;

		case R.id.rateBtn:
			rateOption();
			break;

		default:
			break;
		}
	}

	private void languageOption() {
		// The stored code preselects its entry; a code not in the list preselects nothing.
		int option = Arrays.asList(LANGUAGES).indexOf(sharedPreferences.getString("key1", "eng"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.voice_language);
		builder.setSingleChoiceItems(LANGUAGES, option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				sharedPreferences.edit().putString("key1", LANGUAGES[item]).commit();
				levelDialog.dismiss();
			}
		});

		levelDialog = builder.create();
		levelDialog.show();
	}

	private void rateOption() {
		final CharSequence[] items = new CharSequence[RATES.length];
		int option = -1;
		float rate = sharedPreferences.getFloat("rate", 1.0f);
		for (int i = 0; i < RATES.length; i++) {
			items[i] = " " + RATES[i] + "x ";
			if (RATES[i] == rate)
				option = i;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.speech_rate);
		builder.setSingleChoiceItems(items, option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				sharedPreferences.edit().putFloat("rate", RATES[item]).commit();
				levelDialog.dismiss();
			}
		});

		levelDialog = builder.create();
		levelDialog.show();
	}
}
