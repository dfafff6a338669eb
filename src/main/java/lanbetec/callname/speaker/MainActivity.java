/*
 * Settings screen for a caller-name and SMS announcer. It loads on/off options and numeric choices
 * from the private "SpeakCallerName" preferences, shows them as checkboxes and list dialogs, and
 * writes each change straight back with commit(). onCreate must run first: it binds the views,
 * opens the preferences, creates the interstitial ad and attaches this activity as every listener.
 * onCheckedChanged and onClick then dispatch on view ids. Several buttons show an interstitial
 * when one is loaded and defer their action to the ad's close callback; otherwise they act at once
 * and request a fresh ad.
 */
package lanbetec.callname.speaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Acts as the single click and checked-change listener for all its buttons and checkboxes, so both
 * callbacks switch on the view id to find which control fired.
 */
public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	int BackPressed = 0;
	/**
	 * Preference key for the launch counter kept in the shared preferences file.
	 */
	String COUNT = "COUNT_BACK";
	/**
	 * Bundle key that carries count across configuration changes through onSaveInstanceState.
	 */
	String KEY = "myKEY";
	/**
	 * Takes the values 1, 2, 3 in turn on each fresh launch; see the update at the end of
	 * onCreate.
	 */
	int count = 0;

	public static final String FLAVOR = "";

	/**
	 * The store and the editor are shared by all handlers. Each write takes a new editor from
	 * edit() and commits synchronously, so the value is on disk before the handler returns.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor prefEditor;

	boolean startActivity = false;

	/**
	 * Holds whichever list dialog was shown last, so the item listener can dismiss it. The
	 * listener reads the field only after create() has assigned it, since row taps arrive after
	 * show().
	 */
	AlertDialog levelDialog;
	private CheckBox callCheckBox, contentSMSCheckBox;

	private CheckBox smsCheckBox;
	private CheckBox announceSilentModeCB;
	private CheckBox announceVibrateModeCB;
	private CheckBox stopAnnouncementVolumeBtnCB;
	private CheckBox allowAnnouncementLowerVolumeCB;
	private CheckBox announceWhenCallActiveCB;

	private Button delayAnnounceBtn;
	private Button repeatAnnounceBtn;
	private Button resetAllBtn;
	private Button ringToneBtn;
	private Button volumeBtn;
	private Button settingBtn;
	Context context;

	/**
	 * Runs its steps in order: ads, view lookups, label text, checkbox states from preferences,
	 * listeners, service stop, then the launch counter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;

		// The interstitial is created and starts loading here, so an ad has time to arrive before
		// the user taps a button that shows it.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.adid));
		requestNewInterstitial();

		// The banner's visibility follows the load result: it is made visible on onAdLoaded and
		// set to GONE on failure, so a failed banner takes no layout space.
		adView = this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				adView.setVisibility(View.GONE);
			}
		});

		// Every preference in this class lives in this one private file. clear() opens the same
		// name, so a change here must be matched there.
		sharedPreferences = getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

		callCheckBox = findViewById(R.id.call_checkbox);
		smsCheckBox = findViewById(R.id.sms_checkbox);
		contentSMSCheckBox = findViewById(R.id.content_sms_checkbox);
		announceSilentModeCB = findViewById(R.id.announce_in_silent_mode_chkBx);
		announceVibrateModeCB = findViewById(R.id.announce_in_vibrate_mode_chkBx);
		announceWhenCallActiveCB = findViewById(R.id.announce_in_call_active_chkBx);
		stopAnnouncementVolumeBtnCB = findViewById(R.id.volume_stop_announcement_chkbx);
		allowAnnouncementLowerVolumeCB = findViewById(R.id.allow_volume_lower_announcing);

		delayAnnounceBtn = findViewById(R.id.delayAnnounceBtn);
		repeatAnnounceBtn = findViewById(R.id.repeatAnnounceBtn);
		resetAllBtn = findViewById(R.id.reset_default);
		ringToneBtn = findViewById(R.id.btnRingtone);
		volumeBtn = findViewById(R.id.btnVolume);
		settingBtn = findViewById(R.id.btnSetting);

		// Underlines the whole 'otherwise unknown' phrase. TextUtils.concat below keeps the span,
		// so that phrase is underlined in the two SMS labels. The call label is built by plain
		// string joining and carries no underline.
		SpannableString content = new SpannableString(getResources().getString(R.string.otherwise_unknown));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

		// announce caller name
		callCheckBox.setText(getResources().getString(R.string.callerhelp) + " " + getResources().getString(R.string.otherwise_unknown) + ".");
		smsCheckBox.setText(TextUtils.concat(getResources().getString(R.string.smsNamehelp), " ", content, "."));
		contentSMSCheckBox.setText(TextUtils.concat(getResources().getString(R.string.smsNameContenthelp), " ", content, " ",
				getResources().getString(R.string.unknown_with_content)));

		// Each block restores one checkbox from its key with its own default. call, sms and
		// volumeUpDown start checked when the key is missing; the other five start unchecked. The
		// text color is the same in both branches, so only the checked state differs.
		if (sharedPreferences.getBoolean("call", true)) {
			callCheckBox.setChecked(true);
			callCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		} else {
			callCheckBox.setChecked(false);
			callCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		}

		if (sharedPreferences.getBoolean("sms", true)) {
			smsCheckBox.setChecked(true);
			smsCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		} else {
			smsCheckBox.setChecked(false);
			smsCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		}

		if (sharedPreferences.getBoolean("smsContent", false)) {
			contentSMSCheckBox.setChecked(true);
			contentSMSCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		} else {
			contentSMSCheckBox.setChecked(false);
			contentSMSCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		}

		if (sharedPreferences.getBoolean("AnnouncewhileSilentMode", false)) {
			announceSilentModeCB.setChecked(true);
			announceSilentModeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		} else {
			announceSilentModeCB.setChecked(false);
			announceSilentModeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		}

		if (sharedPreferences.getBoolean("AnnouncewhileVibrationMode", false)) {
			announceVibrateModeCB.setChecked(true);
			announceVibrateModeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		} else {
			announceVibrateModeCB.setChecked(false);
			announceVibrateModeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		}

		if (sharedPreferences.getBoolean("announceWhenCallReceived", false)) {
			announceWhenCallActiveCB.setChecked(true);
			announceWhenCallActiveCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		} else {
			announceWhenCallActiveCB.setChecked(false);
			announceWhenCallActiveCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		}

		if (sharedPreferences.getBoolean("volumeUpDown", true)) {
			stopAnnouncementVolumeBtnCB.setChecked(true);
			stopAnnouncementVolumeBtnCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		} else {
			stopAnnouncementVolumeBtnCB.setChecked(false);
			stopAnnouncementVolumeBtnCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		}

		if (sharedPreferences.getBoolean("allowVolumeLower", false)) {
			allowAnnouncementLowerVolumeCB.setChecked(true);
			allowAnnouncementLowerVolumeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		} else {
			allowAnnouncementLowerVolumeCB.setChecked(false);
			allowAnnouncementLowerVolumeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
		}

		// Listeners are attached only after the states above are set. setChecked on a CheckBox
		// that has a listener fires onCheckedChanged, which would write the same values back.
		callCheckBox.setOnCheckedChangeListener(this);
		smsCheckBox.setOnCheckedChangeListener(this);
		contentSMSCheckBox.setOnCheckedChangeListener(this);
		announceSilentModeCB.setOnCheckedChangeListener(this);
		announceVibrateModeCB.setOnCheckedChangeListener(this);
		announceWhenCallActiveCB.setOnCheckedChangeListener(this);
		stopAnnouncementVolumeBtnCB.setOnCheckedChangeListener(this);
		allowAnnouncementLowerVolumeCB.setOnCheckedChangeListener(this);

		delayAnnounceBtn.setOnClickListener(this);
		repeatAnnounceBtn.setOnClickListener(this);
		resetAllBtn.setOnClickListener(this);
		ringToneBtn.setOnClickListener(this);
		volumeBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);

		// The flag is set to true just before the test, so this step stops SMSServices each time
		// onCreate runs.
		startActivity = true;
		if (startActivity) {
			context.stopService(new Intent(context, SMSServices.class));
		} else {
			context.startService(new Intent(context, SMSServices.class));
		}

		// On a fresh start the counter is read, wrapped and stored. A stored 3 becomes 0 and then
		// 1, and a missing value (0) becomes 1, so the saved values run 1, 2, 3, 1. After a
		// configuration change the value comes from the bundle instead, and preferences are left
		// untouched.
		if (savedInstanceState == null) {
			count = sharedPreferences.getInt(COUNT, 0);

			if (count > 2) {
				count = 0;
			}
			count++;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(COUNT, count);
			editor.commit();
		} else if (savedInstanceState.containsKey(KEY)) {
			count = savedInstanceState.getInt(KEY);
		}

	}

	/**
	 * One interstitial object is reused for every load; requestNewInterstitial replaces the
	 * request and loads the next ad.
	 */
	private InterstitialAd interstitialAd;
	private AdRequest adrequest;

	/**
	 * Builds a new request and starts loading into the shared interstitial. It is called after
	 * every show or skip, so the next button press may find an ad ready.
	 */
	public void requestNewInterstitial() {
		adrequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adrequest);
	}

	/**
	 * Stores count so the KEY branch in onCreate can restore it after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY, count);
	}

	/**
	 * Each case writes the new state of one checkbox under its preference key; the eight keys
	 * match those read in onCreate. Ids not listed fall to the default and change nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		int id = buttonView.getId();

		switch (id) {
		case R.id.call_checkbox:
			if (isChecked) {
				callCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("call", true);
				// Checking call also stores 1 under "count"; unchecking leaves that key as it was.
				prefEditor.putInt("count", 1);
				prefEditor.commit();

			} else {
				callCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("call", false);
				prefEditor.commit();
			}
			break;

		case R.id.sms_checkbox:
			if (isChecked) {
				smsCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("sms", true);
				prefEditor.commit();
			} else {
				smsCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("sms", false);
				prefEditor.commit();
			}
			break;

		case R.id.content_sms_checkbox:
			if (isChecked) {
				contentSMSCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("smsContent", true);
				prefEditor.commit();
			} else {
				contentSMSCheckBox.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("smsContent", false);
				prefEditor.commit();
			}
			break;

		case R.id.announce_in_silent_mode_chkBx:
			if (isChecked) {
				announceSilentModeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("AnnouncewhileSilentMode", true);
				prefEditor.commit();
			} else {
				announceSilentModeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("AnnouncewhileSilentMode", false);
				prefEditor.commit();
			}
			break;

		case R.id.announce_in_vibrate_mode_chkBx:
			if (isChecked) {
				announceVibrateModeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("AnnouncewhileVibrationMode", true);
				prefEditor.commit();
			} else {
				announceVibrateModeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("AnnouncewhileVibrationMode", false);
				prefEditor.commit();
			}
			break;

		case R.id.announce_in_call_active_chkBx:
			if (isChecked) {
				announceWhenCallActiveCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("announceWhenCallReceived", true);
				prefEditor.commit();
			} else {
				announceWhenCallActiveCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("announceWhenCallReceived", false);
				prefEditor.commit();
			}
			break;

		case R.id.volume_stop_announcement_chkbx:
			if (isChecked) {
				stopAnnouncementVolumeBtnCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("volumeUpDown", true);
				prefEditor.commit();
			} else {
				stopAnnouncementVolumeBtnCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("volumeUpDown", false);
				prefEditor.commit();
			}
			break;

		case R.id.allow_volume_lower_announcing:
			if (isChecked) {
				allowAnnouncementLowerVolumeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("allowVolumeLower", true);
				prefEditor.commit();
			} else {
				allowAnnouncementLowerVolumeCB.setTextColor(getResources().getColor(R.color.color_text_chkbx));
				prefEditor = sharedPreferences.edit();
				prefEditor.putBoolean("allowVolumeLower", false);
				prefEditor.commit();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Handles taps on the six buttons. Delay and repeat open list dialogs, and ringtone opens
	 * EditPreferences directly. Reset, volume and settings go through the show-ad-then-act
	 * pattern.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.delayAnnounceBtn:
			// Delay before announcing caller name
			delaySpeakingOption();
			break;

		case R.id.repeatAnnounceBtn:
			// Repeat and continuously announce caller name
			repeatSpeakingOption();
			break;

		case R.id.reset_default:

			// Reset asks for confirmation first. "No" passes a null listener, which just closes
			// the dialog.
			new AlertDialog.Builder(this)
					.setCancelable(true)
					.setTitle("Reset to Default")
					.setMessage("Are you sure to reset to default settings?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// If an ad is ready, it is shown and the reset waits for
								// onAdClosed. Otherwise a new ad is requested and the preferences
								// are cleared and the screen restarted at once. Exceptions on
								// either path are caught and printed.
								if (interstitialAd.isLoaded() && interstitialAd != null)
									interstitialAd.show();
								else {
									requestNewInterstitial();
									clear();
									restartActivity();
								}

								// Registered after show(), which still works because onAdClosed
								// fires only when the user dismisses the ad. The ad keeps one
								// listener, so each button replaces it, and closing an ad runs the
								// action of the last button tapped.
								interstitialAd.setAdListener(new AdListener() {
									@Override
									public void onAdClosed() {
										requestNewInterstitial();
										clear();
										restartActivity();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton("No", null).create().show();
			break;

		// Ringtone settings open straight away, with no ad step.
		case R.id.btnRingtone:
			startActivity(new Intent(MainActivity.this, EditPreferences.class));
			break;

		// Same pattern as reset: VolumeControl opens now when no ad is loaded, or after the shown
		// ad is closed.
		case R.id.btnVolume:
			if (interstitialAd.isLoaded() && interstitialAd != null)
				interstitialAd.show();
			else {
				requestNewInterstitial();
				startActivity(new Intent(MainActivity.this, VolumeControl.class));
			}

			// Replaces the ad listener so that closing the ad opens VolumeControl and queues the
			// next ad.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					requestNewInterstitial();
					startActivity(new Intent(MainActivity.this, VolumeControl.class));
				}
			});
			break;

		// Same ad-then-act pattern, opening Settings.
		case R.id.btnSetting:
			if (interstitialAd.isLoaded() && interstitialAd != null)
				interstitialAd.show();
			else {
				requestNewInterstitial();
				startActivity(new Intent(MainActivity.this, Settings.class));
			}

			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					requestNewInterstitial();
					startActivity(new Intent(MainActivity.this, Settings.class));
				}
			});
			break;

		default:
			break;
		}

	}

	AdView adView;

	/**
	 * Removes every key in the preferences file. After restartActivity, the onCreate defaults
	 * apply again, including the delay and repeat list selections and the launch counter.
	 */
	public void clear() {
		SharedPreferences preferences = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
		preferences.edit().clear().commit();
	}

	/**
	 * Keeps the launching intent before finish() and starts it again. This gives a fresh onCreate
	 * that rereads the cleared preferences.
	 */
	public void restartActivity() {
		Intent mIntent = getIntent();
		finish();
		startActivity(mIntent);
	}

	/**
	 * Shows a single-choice list of delays. The highlighted row comes from DelaySpeakingOption,
	 * which is index 2, the three-second row, when the key is unset.
	 */
	private void delaySpeakingOption() {

		final CharSequence[] items = { " No delay ", " 2 second ", " 3 seconds ", " 4 seconds ", " 5 seconds ", " 6 seconds " };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.callerNameDelayInRepeathelp);
		int option = sharedPreferences.getInt("DelaySpeakingOption", 2);
		builder.setSingleChoiceItems(items, option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Stores both the row index, used to highlight the row next time, and the delay in
				// milliseconds. For rows 1 to 5 the delay is (index + 1) * 1000; for example, row
				// 3 stores 4000. Row 0 stores 0.
				switch (item) {
				case 0:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("DelaySpeakingOption", item);
					prefEditor.putInt("DelayInMilliSeconds", 0);
					prefEditor.commit();
					break;
				case 1:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("DelaySpeakingOption", item);
					prefEditor.putInt("DelayInMilliSeconds", 2000);
					prefEditor.commit();
					break;
				case 2:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("DelaySpeakingOption", item);
					prefEditor.putInt("DelayInMilliSeconds", 3000);
					prefEditor.commit();
					break;
				case 3:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("DelaySpeakingOption", item);
					prefEditor.putInt("DelayInMilliSeconds", 4000);
					prefEditor.commit();
					break;
				case 4:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("DelaySpeakingOption", item);
					prefEditor.putInt("DelayInMilliSeconds", 5000);
					prefEditor.commit();
					break;

				case 5:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("DelaySpeakingOption", item);
					prefEditor.putInt("DelayInMilliSeconds", 6000);
					prefEditor.commit();

					break;
				}

				// Any tap, including on the row already selected, saves and closes the dialog.
				levelDialog.dismiss();
			}
		});

		levelDialog = builder.create();
		levelDialog.show();
	}

	/**
	 * Works like delaySpeakingOption but chooses how many times the name is spoken, saving
	 * RepeatSpeakingOption and RepeatSpeakCount.
	 */
	private void repeatSpeakingOption() {

		// Row 0 is the continuous option; the other rows are repeat counts matching their labels.
		final CharSequence[] items = { getString(R.string.cont_announce), " 1 ", " 2 ", " 4 ", " 5 ", " 8 ", " 10 " };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.callerNameRepeathelp);
		// With no stored choice, row 3, the four-times entry, is highlighted.
		int option = sharedPreferences.getInt("RepeatSpeakingOption", 3);
		builder.setSingleChoiceItems(items, option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				// Continuous announcing is stored as a count of 100 rather than as a separate
				// flag. Rows 1 to 6 store the number shown in their label; for example, row 5
				// stores 8.
				case 0:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("RepeatSpeakingOption", item);
					prefEditor.putInt("RepeatSpeakCount", 100);
					prefEditor.commit();
					break;
				case 1:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("RepeatSpeakingOption", item);
					prefEditor.putInt("RepeatSpeakCount", 1);
					prefEditor.commit();
					break;
				case 2:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("RepeatSpeakingOption", item);
					prefEditor.putInt("RepeatSpeakCount", 2);
					prefEditor.commit();
					break;
				case 3:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("RepeatSpeakingOption", item);
					prefEditor.putInt("RepeatSpeakCount", 4);
					prefEditor.commit();
					break;
				case 4:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("RepeatSpeakingOption", item);
					prefEditor.putInt("RepeatSpeakCount", 5);
					prefEditor.commit();
					break;

				case 5:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("RepeatSpeakingOption", item);
					prefEditor.putInt("RepeatSpeakCount", 8);
					prefEditor.commit();

					break;
				case 6:
					prefEditor = sharedPreferences.edit();
					prefEditor.putInt("RepeatSpeakingOption", item);
					prefEditor.putInt("RepeatSpeakCount", 10);
					prefEditor.commit();

					break;
				}

				// Closes the list after the choice is saved, whichever row was tapped.
				levelDialog.dismiss();
			}
		});

		levelDialog = builder.create();
		levelDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Back never closes the activity directly. It opens the exit dialog, and only that dialog's
	 * Exit button calls finish().
	 */
	@Override
	public void onBackPressed() {

		ExitDialog();

	}

	private void ExitDialog() {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.exit_dialog);
		// Not cancelable, so back or an outside tap cannot dismiss it; only Cancel or Exit do.
		// Tapping an image opens a listing and leaves the dialog showing.
		dialog.setCancelable(false);
		ImageView callblocker = dialog.findViewById(R.id.callbsmslocker);
		ImageView flashOnCall = dialog.findViewById(R.id.love_calculator);
		ImageView clap_flashlight = dialog.findViewById(R.id.clap_flashlight);
		ImageView transparentCaller = dialog.findViewById(R.id.transparentcaller);
		Button Exit = dialog.findViewById(R.id.ExitApp);
		Button Cancel = dialog.findViewById(R.id.CancelDialog);

		Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Dismisses the dialog before finish() so the dialog's window is removed before the
		// activity goes away.
		Exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();

			}
		});

		// Each image opens a store listing for another app through its own helper below.
		callblocker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownLoadcallblocker();

			}
		});

		flashOnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownLoadFlashOnCall();

			}
		});

		clap_flashlight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownLoadClapFlashlight();

			}
		});

		transparentCaller.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DownLoadTransparentCaller();

			}
		});
		dialog.show();

	}

	/**
	 * Opens the listing page with ACTION_VIEW, which the system routes to a store app or a
	 * browser. If the first start throws an Exception, such as ActivityNotFoundException when
	 * nothing handles the link, the same intent is tried once more and a second failure is
	 * ignored. An Error is retried once without a guard.
	 */
	private void DownLoadFlashOnCall() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=technosoft.flashoncall&hl=en")));
		} catch (Exception e) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=technosoft.flashoncall&hl=en")));
			} catch (Exception | Error e1) {
			}
		} catch (Error e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=technosoft.flashoncall&hl=en")));
		}
	}

	/**
	 * Same open-and-retry sequence as DownLoadFlashOnCall, for a different listing.
	 */
	private void DownLoadClapFlashlight() {

		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=lanbetec.clap.flashlight&hl=en")));
		} catch (Exception e) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=lanbetec.clap.flashlight&hl=en")));
			} catch (Exception | Error e1) {
			}
		} catch (Error e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=lanbetec.clap.flashlight&hl=en")));
		}

	}

	/**
	 * Same open-and-retry sequence as DownLoadFlashOnCall, for the image bound to callbsmslocker.
	 */
	private void DownLoadcallblocker() {

		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=technosoft.call.sms.blocker&hl=en")));
		} catch (Exception e) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=technosoft.call.sms.blocker&hl=en")));
			} catch (Exception | Error e1) {
			}
		} catch (Error e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=technosoft.call.sms.blocker&hl=en")));
		}

	}

	/**
	 * Same open-and-retry sequence as DownLoadFlashOnCall, for the image bound to
	 * transparentcaller.
	 */
	private void DownLoadTransparentCaller() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=lanbetec.transparent.call&hl=en")));
		} catch (Exception e) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=lanbetec.transparent.call&hl=en")));
			} catch (Exception | Error e1) {
			}
		} catch (Error e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=lanbetec.transparent.call&hl=en")));
		}

	}

}
