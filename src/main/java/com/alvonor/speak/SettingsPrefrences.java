/*
 * A settings screen that loads its preference widgets from an XML resource, fills them from the
 * key-value store behind Settings.singleton, and writes each change back as "1"/"0" flags or
 * list-index strings. List choices go through onPreferenceChange, where some choices without a
 * stored "serial" open a purchase activity instead of being saved; checkboxes and the email screen
 * go through onPreferenceClick. Turning on email reading with no accounts opens a credential
 * dialog whose OK button calls setAccount, which starts run() on a worker thread; run() checks the
 * connection and reports failure through handler. findDeviceName scans bonded Bluetooth device
 * names and posts its result to hBT, which sets the chkMotoSpeak state through setMotoSpeak. The
 * dialog text fields, emailProgress and msg are shared between the UI thread and that worker.
 */
package com.alvonor.speak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import backport.android.bluetooth.BluetoothAdapter;
import backport.android.bluetooth.BluetoothDevice;

import com.android.email.service.EmailOperation;
import com.android.email.service.ReadEmails;
import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.email.ImapClient;
import com.alvonor.speak.email.account.AccountsActivity;
import com.alvonor.speak.model.EmailAccount;

import torravik.ly.Settings;
import torravik.ly.email.Account;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class SettingsPrefrences extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,Runnable {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog. Together with
	 * DIALOG_MOTO_NOTE, DIALOG_CLEAR_DATA and DIALOG_IS_MOTO below they form one set, so every
	 * value must be distinct.
	 */
	private static final int DIALOG_NOTE = 1;
	private static final int DIALOG_EMAIL_ENTRY = 7;
	private static final int DIALOG_EMAIL_ENTRY_ERROR = 8;
	private static final int DIALOG_PURCHASE = 10;
	
	/**
	 * Static title read when the entry dialog is built. onCreateDialog resets it to the connection
	 * title on each call and then may replace it with Account.connectionError or the purchase
	 * title, so its value depends on the last dialog created.
	 */
	private static String dialogTitle;

	// Preference Screen Screen Names
	private static final String PREFERENCE_SCREEN_EMAIL_SETTINGS = "email_settings";

	/**
	 * Key of the screen whose summary setSummary fills with the package version name.
	 */
	private static final String PREFERENCE_VERSION = "version";
	// Preferences Key Names

	private static final String PREFERENCE_CHOICE_WORDS = "choice_words";
	private static final String PREFERENCE_CHOICE_VOICES = "choice_voice";
	private static final String PREFERENCE_CHOICE_VOICE_SPEED = "choice_voice_speed";
	private static final String PREFERENCE_CHOICE_BT = "choice_bt";
	private static final String PREFERENCE_CHECK_PLAY_TXT = "chkPlayTxt";
	private static final String PREFERENCE_CHECK_PLAY_TXT_SENDER = "chkPlaySender";
	private static final String PREFERENCE_CHECK_PLAY_TXT_MESSAGE = "chkPlayMessage";
	private static final String PREFERENCE_CHECK_PLAY_EMAIL = "chkPlayEmail";
	private static final String PREFERENCE_CHECK_PLAY_EMAIL_SENDER = "chkPlayEmailSender";
	private static final String PREFERENCE_CHECK_PLAY_EMAIL_SUBJECT = "chkPlayEmailSubject";
	private static final String PREFERENCE_CHECK_PLAY_EMAIL_MESSAGE = "chkPlayEmailMessage";
	private static final String PREFERENCE_CHECK_SHAKE = "chkShake";
	private static final String PREFERENCE_CHECK_PLAY_ONLY_BT = "chkPlayOnlyBlueTooth";
	private static final String PREFERENCE_CHECK_PLAY_ACROS = "chkPlayAcros";
	private static final String PREFERENCE_CHECK_BT = "chkBlueTooth";
	private static final String PREFERENCE_CHECK_PLAY_AUDIO_NOTIFICATION = "chkPlayAudioNotification";
	private static final String PREFERENCE_CHECK_PLAY_CALLER = "chkPlayCaller";
	private static final String PREFERENCE_CHECK_RUN_ON_BT = "chkRunOnBT";
	private static final String PREFERENCE_CHECK_PLAY_RUN_ON_STARTUP = "chkRunOnStratUP";
	private static final String PREFERENCE_CHECK_PLAY_RUN_ON_MAGNET = "chkRunOnMagnet";
	private static final String PREFERENCE_CHECK_MOTO_SPEAK = "chkMotoSpeak";
	private static final String PREFERENCE_CHECK_VOICE_COMMAND = "chkVoiceCommand";
	/**
	 * Value arrays loaded from resources in init. setDefaultValues indexes them with stored index
	 * strings, so a stored index at or beyond an array's length throws.
	 */
	String[] wordsArray = null;
	String[] voiceArray = null;
	String[] voiceSpeedArray = null;
	String[] audioOutputArray = null;

	private ListPreference choiceWordsSpinner = null;
	private ListPreference choiceVoiceSpinner = null;
	private ListPreference voiceSpeedSpinner = null;
	/**
	 * Static, like chkMotoSpeak, chkRunOnBT and chkVoiceCommand, so the field outlives the
	 * activity instance and init reassigns it on every onCreate.
	 */
	private static ListPreference choiceBTSpinner = null;
	private CheckBoxPreference chkPlaySMS, chkPlaySMSMessage, chkPlaySMSSender;
	private CheckBoxPreference chkPlayEmail, chkPlayEmailMessage,
			chkPlayEmailSender, chkPlayEmailSubject;
	private PreferenceScreen scrEmailSettings;
	private PreferenceScreen scrVersion;

	private CheckBoxPreference chkShake, chkPlayAcros;
	private CheckBoxPreference chkPlayAudioNotification;

	private CheckBoxPreference chkPlayCaller;
	private CheckBoxPreference chkRunOnMagnet;

	/**
	 * Public and static so code outside this class can reach the checkbox; it points to the widget
	 * of the most recently created instance.
	 */
	public static CheckBoxPreference chkMotoSpeak;
	public static CheckBoxPreference chkRunOnBT;
	private static CheckBoxPreference chkVoiceCommand;

	/**
	 * Player started by playRes. It is set to null when its own playback completes or when
	 * stopPlay stops it.
	 */
	private MediaPlayer mp;

	/**
	 * Raw text read from the dialog fields when a dialog button is pressed.
	 */
	private String emailId;
	private String password;

	/**
	 * Last entry or error dialog built. onSaveInstanceState checks whether it is showing.
	 */
	private AlertDialog emailDialog;

	private ReadEmails mailListener;

	/**
	 * Fields of the most recently built entry or error dialog. Each button handler points them
	 * back at its own dialog's view before reading, because setAccount reads them directly.
	 */
	private EditText emailIdText;

	private EditText passwordText;
	/**
	 * Written by run() on the worker thread. msg holds the result text that decides success.
	 */
	private EmailAccount emailAccount;
	private EmailOperation email;
	private String msg;
	/**
	 * Progress dialog shown by setAccount. run() dismisses it when the check ends, and onPause
	 * dismisses it when the activity leaves the screen.
	 */
	private Dialog emailProgress;
	/**
	 * Bundle key under which onSaveInstanceState records that a credential dialog or check was
	 * active.
	 */
	private String DIALOG = "dialog";
	/**
	 * Restored from the saved bundle in onCreate. It suppresses the next entry dialog in
	 * onPreferenceClick or the next error dialog in handler, and is cleared when used.
	 */
	private boolean stopDialog = false;
	/**
	 * True only while run() performs a real connection check; read by onSaveInstanceState.
	 */
	private boolean isAuthenticationRunning = false;
	private static final int DIALOG_MOTO_NOTE = 200;

	private static final int DIALOG_CLEAR_DATA = 100;

	private static final int DIALOG_IS_MOTO = 678;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A recreated activity carries the flag saved by onSaveInstanceState, so the dialog that
		// was already up is not shown a second time.
		if (icicle != null && (icicle.containsKey(DIALOG))) {
			stopDialog = icicle.getBoolean(DIALOG);
		}
		// Must run before init, because findPreference only finds preferences once this XML is
		// loaded. init must then run before registerAllListener, which dereferences every field.
		// Widget values are filled later by onResume through refresh, not here.
		addPreferencesFromResource(R.xml.settings_prefrences);

		init();
		registerAllListener();

	}

	/**
	 * Shows the label of each list's current value as its summary. It must run after the values
	 * are set in setDefaultValues, or the summaries show the old entries.
	 */
	private void setSummary() {
		choiceWordsSpinner.setSummary(choiceWordsSpinner.getEntry());
		choiceVoiceSpinner.setSummary(choiceVoiceSpinner.getEntry());
		voiceSpeedSpinner.setSummary(voiceSpeedSpinner.getEntry());
		choiceBTSpinner.setSummary(choiceBTSpinner.getEntry());
		
		// The component is built only to get this app's package name. If the package lookup fails,
		// versionName stays empty and the version row shows a blank summary.
		ComponentName cn = new ComponentName(this, Init.class);
		String versionName="";
		try {
			versionName = getPackageManager().getPackageInfo(cn.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		scrVersion.setSummary(versionName);
	}

	/**
	 * List widgets report to onPreferenceChange and clickable items to onPreferenceClick, both on
	 * this activity. scrVersion gets no listener here.
	 */
	private void registerAllListener() {

		choiceWordsSpinner.setOnPreferenceChangeListener(this);
		choiceVoiceSpinner.setOnPreferenceChangeListener(this);
		voiceSpeedSpinner.setOnPreferenceChangeListener(this);
		choiceBTSpinner.setOnPreferenceChangeListener(this);

		chkPlaySMS.setOnPreferenceClickListener(this);
		chkPlaySMSMessage.setOnPreferenceClickListener(this);
		chkPlaySMSSender.setOnPreferenceClickListener(this);

		chkPlayEmail.setOnPreferenceClickListener(this);
		chkPlayEmailSender.setOnPreferenceClickListener(this);
		chkPlayEmailSubject.setOnPreferenceClickListener(this);
		chkPlayEmailMessage.setOnPreferenceClickListener(this);
		scrEmailSettings.setOnPreferenceClickListener(this);
		chkPlayAcros.setOnPreferenceClickListener(this);
		chkPlayAudioNotification.setOnPreferenceClickListener(this);
		chkPlayCaller.setOnPreferenceClickListener(this);
		chkRunOnMagnet.setOnPreferenceClickListener(this);
		chkShake.setOnPreferenceClickListener(this);
		chkMotoSpeak.setOnPreferenceClickListener(this);
		chkRunOnBT.setOnPreferenceClickListener(this);
		chkVoiceCommand.setOnPreferenceClickListener(this);

	}

	/**
	 * Restores every widget from the store. Values are kept as strings: list choices as array
	 * indexes, checkboxes as "1"/"0". For example, an unset "choiceWords" reads as "1" and selects
	 * wordsArray[1]. A non-numeric stored index makes parseInt throw here, and nothing in this
	 * method catches it.
	 */
	private void setDefaultValues() {
		// This value is only logged; the checkbox is set from the same key a few lines below and
		// again inside setMotoSpeak.
		boolean motoSpeakPrivacy = Settings.singleton(
				this).getSetting("chkMotoSpeakPrivacy", "1")
				.equals("1");
		
		Log.d("MotoSpeak", " In setDefaultValues"+" CHK_MOTO_SPEAK_PRIVACY = " + motoSpeakPrivacy);


		choiceWordsSpinner.setValue(wordsArray[Integer.parseInt(Settings
				.singleton(this).getSetting("choiceWords", "1"))]);

		choiceVoiceSpinner.setValue(voiceArray[Integer.parseInt(Settings
				.singleton(this).getSetting("choiceVoice", "0"))]);
		
		voiceSpeedSpinner.setValue(voiceSpeedArray[Integer.parseInt(Settings
				.singleton(this).getSetting("voiceSpeed", "3"))]);
		
		
		chkRunOnMagnet
				.setChecked(Settings.singleton(this)
						.getSetting("runOnMagnet", "0")
						.equals("1"));
		
		chkMotoSpeak
		.setChecked(Settings.singleton(this)
				.getSetting("chkMotoSpeakPrivacy", "1")
				.equals("1"));

		chkPlayAudioNotification
				.setChecked(Settings.singleton(this)
						.getSetting("playAudioNotification", "0")
						.equals("1"));
		
		

		// Sets the Bluetooth output list, chkRunOnBT and chkVoiceCommand from the same store.
		// choiceBTSpinner gets a value only inside setMotoSpeak, so its summary in setSummary
		// depends on this call coming first.
		setMotoSpeak();

		chkPlayCaller.setChecked(Settings.singleton(this).getSetting(
				"playCaller", "0").equals("1"));
		chkPlayAcros.setChecked(Settings.singleton(this).getSetting(
				"internetLingo", "1").equals("1"));
		chkShake.setChecked(Settings.singleton(this).getSetting(
				"shake", "1").equals("1"));
		// Runs after the three list values above are set, so their summaries match the restored
		// choices.
		setSummary();

		chkPlaySMS
				.setChecked(Settings.singleton(this).getSetting("playSMS", "1")
						.equals("1"));
		
		chkPlaySMSMessage
				.setChecked(Settings.singleton(this)
						.getSetting("playSMSMessage", "1")
						.equals("1"));
		
		chkPlaySMSSender
		.setChecked(Settings.singleton(this)
				.getSetting("playSMSSender", "1")
				.equals("1"));
		// With no email account on record, the email options are disabled and the email flag is
		// forced to "0", so the checkbox always reads unchecked. This happens on every resume
		// until an account exists.
		if (EmailOperation.emailAccountList.size() == 0) {
			scrEmailSettings.setEnabled(false);
			
			chkPlayEmailMessage.setEnabled(false);
			chkPlayEmailSender.setEnabled(false);
			chkPlayEmailSubject.setEnabled(false);
			Settings.singleton(this).saveSetting(
					getResources().getString(R.string.playEmail), "0");
			chkPlayEmail.setChecked(Settings.singleton(this)
					.getSetting(getResources().getString(R.string.playEmail),
							"0").equals("1"));
		}
	}

	
	/**
	 * Brings the Bluetooth output list, chkRunOnBT and chkVoiceCommand into line with the stored
	 * "chkMotoSpeakPrivacy" flag, which defaults to "1". It is called from setDefaultValues, the
	 * chkMotoSpeak click, both device dialogs and hBT. Any exception stops the remaining steps and
	 * is only printed.
	 */
	public void setMotoSpeak()
	{
		
		try
		{

	
			chkMotoSpeak
			.setChecked((Settings.singleton(this)
					.getSetting("chkMotoSpeakPrivacy", "1")
					.equals("1")));
			
			
			if(chkMotoSpeak.isChecked())
			{
				// "-3" marks a key that was never stored. On first use chkRunOnBT is saved as "1",
				// so the checkbox starts checked.
				if(Settings.singleton(this)
						.getSetting(
						"chkRunOnBT", "-3")
						.equals("-3"))
				{
					Settings.singleton(this).saveSetting("chkRunOnBT", "1");
				}
				
				choiceBTSpinner.setEnabled(true);
			
				// The stored list index picks the output mode. An unset value becomes index 0 and
				// is saved, so later reads find it.
				int index = Integer.parseInt(Settings.singleton(
						SettingsPrefrences.this).getSetting(
						"audioOutput", "-3"));
				
				if(index == -3)
				{
					index=0;
					Settings.singleton(this).saveSetting("audioOutput", String.valueOf(index));
				}
				
				
				// An index past the list's entries throws here and skips the rest of this method
				// through the catch below.
				choiceBTSpinner.setValueIndex(index);
				choiceBTSpinner.setSummary(choiceBTSpinner.getEntries()[index]);

				// The index maps to two flags. Index 0 gives blueTooth "0" and playOnlyBT "1";
				// index 1 gives "1" and "0"; index 2 gives "0" and "0". Any other index leaves
				// both flags as they were. onPreferenceChange repeats the same mapping.
				if (index == 2) {
					Settings.singleton(SettingsPrefrences.this)
							.saveSetting("blueTooth", "0");
					Settings.singleton(SettingsPrefrences.this).saveSetting("playOnlyBT", "0");
				} else if (index == 1) {
					Settings.singleton(SettingsPrefrences.this)
							.saveSetting("blueTooth", "1");
					Settings.singleton(SettingsPrefrences.this).saveSetting("playOnlyBT", "0");
				}
				else if (index == 0) {
					Settings.singleton(SettingsPrefrences.this)
							.saveSetting("blueTooth", "0");
					Settings.singleton(SettingsPrefrences.this).saveSetting("playOnlyBT", "1");
				}
				
				chkRunOnBT.setEnabled(true);
				chkRunOnBT.setChecked(Settings.singleton(this).getSetting("chkRunOnBT", "1").equals("1"));
				
				
				chkVoiceCommand.setEnabled(true);
				chkVoiceCommand.setSelectable(true);
			
				// An unset voice-command flag is saved as "0". The read below then yields "0", so
				// a first run shows the box unchecked.
				if(Settings.singleton(this)
						.getSetting(
						"chkVoiceCommand", "-3")
						.equals("-3"))
				{
					Settings.singleton(SettingsPrefrences.this).saveSetting("chkVoiceCommand", "0");
				}
				
				chkVoiceCommand.setChecked(Settings.singleton(this).getSetting("chkVoiceCommand", "-3").equals("1"));
			}
			else
			{
				// When the flag is off, both Bluetooth flags are cleared but "audioOutput" is
				// kept. A later re-enable therefore restores the earlier list choice.
				choiceBTSpinner.setEnabled(false);
				chkVoiceCommand.setChecked(false);
				Settings.singleton(this)
				.saveSetting("blueTooth", "0");
				Settings.singleton(this).saveSetting("playOnlyBT", "0");
				
				chkRunOnBT.setEnabled(false);
				chkRunOnBT.setChecked(false);
				
				chkVoiceCommand.setEnabled(false);
			}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	}

	/**
	 * Must follow addPreferencesFromResource. Each cast assumes the XML declares that key with
	 * this widget type; a different type throws ClassCastException here.
	 */
	private void init() {
		
		wordsArray = getResources().getStringArray(R.array.words_values);
		voiceArray = getResources().getStringArray(R.array.voices_values);
		voiceSpeedArray = getResources().getStringArray(R.array.voice_speed_values);
		audioOutputArray = getResources().getStringArray(R.array.bt_values);
		choiceWordsSpinner = (ListPreference) findPreference(PREFERENCE_CHOICE_WORDS);
		choiceVoiceSpinner = (ListPreference) findPreference(PREFERENCE_CHOICE_VOICES);
		voiceSpeedSpinner = (ListPreference) findPreference(PREFERENCE_CHOICE_VOICE_SPEED);
		choiceBTSpinner = (ListPreference) findPreference(PREFERENCE_CHOICE_BT);
		chkPlayEmail = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_EMAIL);
		chkPlayEmailSender = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_EMAIL_SENDER);
		chkPlayEmailSubject = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_EMAIL_SUBJECT);
		chkPlayEmailMessage = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_EMAIL_MESSAGE);
		scrEmailSettings = (PreferenceScreen) findPreference(PREFERENCE_SCREEN_EMAIL_SETTINGS);
		scrVersion =  (PreferenceScreen) findPreference(PREFERENCE_VERSION);
		chkPlaySMS = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_TXT);
		chkPlaySMSSender = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_TXT_SENDER);
		chkPlaySMSMessage = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_TXT_MESSAGE);
		chkShake = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_SHAKE);
		chkPlayAcros = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_ACROS);
		chkPlayAudioNotification = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_AUDIO_NOTIFICATION);
		chkPlayCaller = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_CALLER);
		chkRunOnMagnet = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_PLAY_RUN_ON_MAGNET);
		chkMotoSpeak = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_MOTO_SPEAK);
		chkRunOnBT = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_RUN_ON_BT);
		chkVoiceCommand = (CheckBoxPreference) findPreference(PREFERENCE_CHECK_VOICE_COMMAND);

	}

	/**
	 * newValue is the value string the list offers. findIndexOfValue gives its position, or -1 if
	 * the value is not among the entries, in which case getEntries()[-1] throws. The method sets
	 * the value itself and returns false in every case that reaches the end, so the framework's
	 * own handling of the change is declined. The store, which refresh reads back on resume, is
	 * what holds the choice.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String summary = newValue.toString();

		int index = -1;
		if (preference.equals(choiceWordsSpinner)) {

			index = choiceWordsSpinner.findIndexOfValue(summary);
			choiceWordsSpinner.setSummary(choiceWordsSpinner.getEntries()[index]);
			choiceWordsSpinner.setValue(summary);

			
			// Without a stored serial, only some choices are saved. For example, picking index 2
			// calls buyCode(1) and saves nothing. The widget then shows index 2 until the next
			// onResume restores the stored index.
			if(Settings.singleton(this).getSetting("serial", "").equals(""))
			{
				if(index ==0 || index ==1)
				{
					Settings.singleton(this).saveSetting("choiceWords", String.valueOf(index));
				}
				else
				{
					buyCode(1);
				}
			}
			else
			{
				Settings.singleton(this).saveSetting("choiceWords", String.valueOf(index));
			}
		

		} else if (preference.equals(choiceVoiceSpinner)) {

			index = choiceVoiceSpinner.findIndexOfValue(summary);
			choiceVoiceSpinner
					.setSummary(choiceVoiceSpinner.getEntries()[index]);
			choiceVoiceSpinner.setValue(summary);
			
		
			
			// Without a serial only index 0 is saved for the voice; any other index opens the
			// purchase screen with selection 2.
			if(Settings.singleton(this).getSetting("serial", "").equals(""))
			{
				if(index ==0)
				{
					Settings.singleton(this).saveSetting("choiceVoice", "0");
					
				}
				else
				{
					buyCode(2);
					
				}
			}
			else
			{
				Settings.singleton(this).saveSetting("choiceVoice", String.valueOf(index));
			}
		}
		else if (preference.equals(voiceSpeedSpinner)) {

			index = voiceSpeedSpinner.findIndexOfValue(summary);
			voiceSpeedSpinner
					.setSummary(voiceSpeedSpinner.getEntries()[index]);
			voiceSpeedSpinner.setValue(summary);
			
		
			
			// Without a serial only index 3, which matches the default "3" used in
			// setDefaultValues, is saved for the speed; any other opens the purchase screen with
			// selection 3.
			if(Settings.singleton(this).getSetting("serial", "").equals(""))
			{
				if(index ==3)
				{
					Settings.singleton(this).saveSetting("voiceSpeed", String.valueOf(index));
					
				}
				else
				{
					buyCode(3);
				}
			}
			else
			{
				Settings.singleton(this).saveSetting("voiceSpeed", String.valueOf(index));
			}
		}
		
		else if (preference.equals(choiceBTSpinner)) {

			// The output choice is saved with no serial check, then mapped to the two Bluetooth
			// flags as in setMotoSpeak.
			index = choiceBTSpinner.findIndexOfValue(summary);
			choiceBTSpinner.setSummary(choiceBTSpinner.getEntries()[index]);
			choiceBTSpinner.setValue(summary);
			Settings.singleton(
					SettingsPrefrences.this).saveSetting(
					"audioOutput", String.valueOf(index));

			if (index == 2) {
				Settings.singleton(SettingsPrefrences.this)
						.saveSetting("blueTooth", "0");
				Settings.singleton(SettingsPrefrences.this).saveSetting("playOnlyBT", "0");
			} else if (index == 1) {
				Settings.singleton(SettingsPrefrences.this)
						.saveSetting("blueTooth", "1");
				Settings.singleton(SettingsPrefrences.this).saveSetting("playOnlyBT", "0");
			}
			else if (index == 0) {
				Settings.singleton(SettingsPrefrences.this)
						.saveSetting("blueTooth", "0");
				Settings.singleton(SettingsPrefrences.this).saveSetting("playOnlyBT", "1");
			}
		}
		return false;

	}

	/**
	 * Starts the purchase activity with request code 1. The selection number tells it which option
	 * was asked for: 1 words, 2 voice, 3 speed, 4 email.
	 */
	private void buyCode(int selection) {

		Intent intent = new Intent(this, PurchaseCodeActivity.class);
		intent.putExtra("selection", selection);
		startActivityForResult(intent, 1);
	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity, and
	 * its messages run on that thread. run() posts 0 from the worker thread, and the no button of
	 * DIALOG_IS_MOTO posts 233.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (!msg.equals("connected")) {
				if (msg.what == 101) {
					Long.parseLong(String.valueOf(msg.obj));

				} else if (msg.what == 100) {

				} else if (msg.what == 233) {
					try {
						// 233 leads from the device question to the note dialog.
						showDialog(DIALOG_MOTO_NOTE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				else {
					// When stopDialog is set from a saved state, one error dialog is suppressed and
					// the flag cleared.
					if (stopDialog) {
						stopDialog = false;
					} else {
						try {

							showDialog(DIALOG_EMAIL_ENTRY_ERROR);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	/**
	 * Managed dialogs are saved by super. This extra flag tells the recreated instance to skip one
	 * further showDialog for the entry or error dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (emailDialog != null && emailDialog.isShowing()) {
			outState.putBoolean(DIALOG, true);
		}
		if (isAuthenticationRunning) {
			outState.putBoolean(DIALOG, true);
		}

	}

	/**
	 * Runs each time the screen returns, for example after the purchase or account activities, so
	 * widgets always reflect the store rather than any value left unsaved by onPreferenceChange.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i("MotoSpeak", "oN onResume");
		refresh();

	}

	@Override
	public void onPause() {
		Log.i("MotoSpeak", "oN Pause");
		// Dismissed before the activity pauses; run() later calls dismiss on the same dialog.
		if (emailProgress != null && emailProgress.isShowing()) {
			emailProgress.dismiss();
		}
		super.onPause();

	}

	private void refresh() {

		setDefaultValues();
	
	}

	/**
	 * For a CheckBoxPreference, the checked state toggles before this listener runs, so
	 * isChecked() reads the new state. Returning false lets the framework carry on with its own
	 * click handling.
	 */
	public boolean onPreferenceClick(Preference preference) {
		boolean isChecked;
		
		// The SMS sender and message boxes act as children of the SMS box. When the last checked
		// child is turned off, both children are disabled and the parent is saved and shown as
		// off. For example, with sender already off, unchecking message saves "playSMSMessage" "0"
		// and "playSMS" "0".
		if (preference.equals(chkPlaySMSMessage)) {
			isChecked = chkPlaySMSMessage.isChecked();
			
			Settings.singleton(this).saveSetting("playSMSMessage", isChecked ? "1" : "0");

			if (!isChecked && !chkPlaySMSSender.isChecked()) 
			{
				chkPlaySMSSender.setEnabled(false);
				chkPlaySMSMessage.setEnabled(false);
				Settings.singleton(this).saveSetting("playSMS", isChecked ? "1" : "0");
				chkPlaySMS.setChecked(Settings.singleton(this).getSetting("playSMS", "0").equals("1"));
			}

		} else if (preference.equals(chkPlayEmail)) {
			// The email flag is saved before anything else, and the emailAccount key is set to "1"
			// even if the purchase path follows.
			isChecked = chkPlayEmail.isChecked();

			Settings.singleton(this).saveSetting(getResources().getString(R.string.playEmailSetting), isChecked ? "1" : "0");
			Settings.singleton(this).saveSetting(getResources().getString(R.string.emailAccount), "1");
			if (isChecked) 
			{
				// Email reading needs a stored serial. Without one, buyCode(4) runs, the children
				// stay as they were, and the saved flag stays "1" until changed again.
				if (!Settings.singleton(this).getSetting("serial", "").equals("")) {
					dialogTitle = getResources().getString(
							R.string.alert_dialog_connection_title);
					
					// With no accounts, the credential dialog collects one. Its cancel button, or
					// an empty field, turns the email options back off. With accounts present,
					// listening starts on all of them at once.
					if (EmailOperation.emailAccountList.size() == 0)
					{
						if (stopDialog) {
							stopDialog = false;
						} 
						else 
						{
							
							// Account holds static fields, so it is cleared before the dialog;
							// values from an earlier attempt would otherwise carry over.
							Account.clear();

							try
							{
								showDialog(DIALOG_EMAIL_ENTRY);
								}catch(Exception e1)
								{
									e1.printStackTrace();
								}
						}
			
					}
					else
					{
						mailListener = new ReadEmails();
						mailListener.startListeningAll();
					}
					
					// isChecked is true on this path, so each child is saved as "1" and then read
					// back. Children are enabled even while the credential dialog is open.
					Settings.singleton(this).saveSetting(
							getResources().getString(
									R.string.playEmailSenderSetting),
							isChecked ? "1" : "0");
					Settings.singleton(this).saveSetting(
							getResources().getString(
									R.string.playEmailSubjectSetting),
							isChecked ? "1" : "0");
					Settings.singleton(this).saveSetting(
							getResources().getString(
									R.string.playEmailMessageSetting),
							isChecked ? "1" : "0");

					scrEmailSettings.setEnabled(true);
					chkPlayEmailSender.setEnabled(true);
					chkPlayEmailSubject.setEnabled(true);
					chkPlayEmailMessage.setEnabled(true);

					chkPlayEmailSender.setChecked(Settings
							.singleton(this)
							.getSetting(
									getResources().getString(
											R.string.playEmailSenderSetting),
									"1").equals("1"));
					chkPlayEmailSubject.setChecked(Settings
							.singleton(this)
							.getSetting(
									getResources().getString(
											R.string.playEmailSubjectSetting),
									"1").equals("1"));
					chkPlayEmailMessage.setChecked(Settings
							.singleton(this)
							.getSetting(
									getResources().getString(
											R.string.playEmailMessageSetting),
									"1").equals("1"));
				} else {
					buyCode(4);
				}
			}
			else
			{
				// Turning email off disables the children but keeps their stored values. The next
				// enable overwrites them with "1".
				mailListener = new ReadEmails();
				Settings.singleton(this).saveSetting(
						getResources().getString(R.string.emailAccount), "0");
				
				scrEmailSettings.setEnabled(false);
				chkPlayEmailSender.setEnabled(false);
				chkPlayEmailSubject.setEnabled(false);
				chkPlayEmailMessage.setEnabled(false);
			}
		} else if (preference.equals(chkPlaySMS)) {
			// Turning SMS on resets both children to "1" and enables them. Turning it off only
			// disables them, keeping their stored values.
			isChecked = chkPlaySMS.isChecked();

			Settings.singleton(this).saveSetting("playSMS", isChecked ? "1" : "0");
			Settings.singleton(this).saveSetting(getResources().getString(R.string.emailAccount), "1");
			if (isChecked) 
			{
				Settings.singleton(this).saveSetting("playSMSSender", isChecked ? "1" : "0");
				Settings.singleton(this).saveSetting("playSMSMessage", isChecked ? "1" : "0");

				chkPlaySMSSender.setEnabled(true);
				chkPlaySMSMessage.setEnabled(true);

				chkPlaySMSSender.setChecked(Settings.singleton(this).getSetting("playSMSSender", "1").equals("1"));
				
				chkPlaySMSMessage.setChecked(Settings.singleton(this).getSetting("playSMSMessage", "1").equals("1"));
				
			}
			else
			{
				chkPlaySMSSender.setEnabled(false);
				chkPlaySMSMessage.setEnabled(false);
			}
		} 
		else if (preference.equals(chkPlaySMSSender)) 
		{
			isChecked = chkPlaySMSSender.isChecked();
			
			Settings.singleton(this).saveSetting("playSMSSender", isChecked ? "1" : "0");

			if (!isChecked && !chkPlaySMSMessage.isChecked()) 
			{
				chkPlaySMSSender.setEnabled(false);
				chkPlaySMSMessage.setEnabled(false);
				Settings.singleton(this).saveSetting("playSMS", isChecked ? "1" : "0");
				chkPlaySMS.setChecked(Settings.singleton(this).getSetting("playSMS", "0").equals("1"));
			}

		}
		else if (preference.equals(chkPlayEmailSender)) {
			isChecked = chkPlayEmailSender.isChecked();
			Settings.singleton(this).saveSetting(
					getResources().getString(R.string.playEmailSenderSetting),
					isChecked ? "1" : "0");
			if (!isChecked && !chkPlayEmailSubject.isChecked()
					&& !chkPlayEmailMessage.isChecked()) {
				chkPlayEmailSubject.setEnabled(false);
				chkPlayEmailSender.setEnabled(false);
				chkPlayEmailMessage.setEnabled(false);
				Settings.singleton(this).saveSetting(
						getResources().getString(R.string.playEmail),
						isChecked ? "1" : "0");

				chkPlayEmail.setChecked(Settings.singleton(this)
						.getSetting(
								getResources().getString(R.string.playEmail),
								"0").equals("1"));
			}

		} else if (preference.equals(chkPlayEmailSubject)) {
			isChecked = chkPlayEmailSubject.isChecked();
			Settings.singleton(this).saveSetting(
					getResources().getString(R.string.playEmailSubjectSetting),
					isChecked ? "1" : "0");
			if (!isChecked && !chkPlayEmailSender.isChecked()
					&& !chkPlayEmailMessage.isChecked()) {
				chkPlayEmailSubject.setEnabled(false);
				chkPlayEmailSender.setEnabled(false);
				chkPlayEmailMessage.setEnabled(false);
				Settings.singleton(this).saveSetting(
						getResources().getString(R.string.playEmail),
						isChecked ? "1" : "0");

				chkPlayEmail.setChecked(Settings.singleton(this)
						.getSetting(
								getResources().getString(R.string.playEmail),
								"0").equals("1"));
			}

		} else if (preference.equals(chkPlayEmailMessage)) {
			isChecked = chkPlayEmailMessage.isChecked();
			Settings.singleton(this).saveSetting(
					getResources()
							.getString(R.string.playEmailMessageSetting),
					isChecked ? "1" : "0");
			if (!isChecked && !chkPlayEmailSubject.isChecked()
					&& !chkPlayEmailSender.isChecked()) {
				chkPlayEmailSubject.setEnabled(false);
				chkPlayEmailSender.setEnabled(false);
				chkPlayEmailMessage.setEnabled(false);
				Settings.singleton(this).saveSetting(
						getResources().getString(R.string.playEmail),
						isChecked ? "1" : "0");

				chkPlayEmail.setChecked(Settings.singleton(this)
						.getSetting(
								getResources().getString(R.string.playEmail),
								"0").equals("1"));
			}

		}

		else if (preference.equals(scrEmailSettings)) {

			// Opens the account list screen; nothing is saved here.
			showEmailSettings();

		}
		else if(preference.equals(chkPlayAudioNotification))
		{
			isChecked = chkPlayAudioNotification.isChecked();
			Settings.singleton(this).saveSetting("playAudioNotification",
					isChecked ? "1" : "0");
		}
		
		else if(preference.equals(chkRunOnMagnet)){
			
			isChecked = chkRunOnMagnet.isChecked();
			Settings.singleton(this).saveSetting("runOnMagnet",
					isChecked ? "1" : "0");
		
		}
		else if(preference.equals(chkShake)){
			
			isChecked = chkShake.isChecked();
			Settings.singleton(this).saveSetting("shake",
					isChecked ? "1" : "0");
		
		}

		else if (preference.equals(chkPlayCaller)) {
			isChecked = chkPlayCaller.isChecked();
			Settings.singleton(this).saveSetting(
					"playCaller", isChecked ? "1" : "0");

		} else if (preference.equals(chkPlayAcros)) {
			isChecked = chkPlayAcros.isChecked();
			Settings.singleton(this).saveSetting("internetLingo",
					isChecked ? "1" : "0");

		} else if (preference.equals(chkMotoSpeak)) 
		{
			
			
			Log.d("MotoSpeak"," In preference chkMotoSpeak Click  ");
			
			// On, setMotoSpeak reloads every dependent widget from the store. Off, the dependents
			// are disabled directly.
			isChecked = chkMotoSpeak.isChecked();
			Settings.singleton(this).saveSetting("chkMotoSpeakPrivacy",
					isChecked ? "1" : "0");
			
			
			
			if(isChecked)
			{
				setMotoSpeak();
			}
			else
			{
				
				choiceBTSpinner.setEnabled(false);
				
				
				chkRunOnBT.setEnabled(false);
				chkRunOnBT.setChecked(false);
				
				chkVoiceCommand.setChecked(false);
				
				// The list shows and holds index 2, which corresponds to both Bluetooth flags "0",
				// the same pair saved below. The stored "audioOutput" is not rewritten, so turning
				// the box back on restores the earlier choice.
				choiceBTSpinner.setSummary(choiceBTSpinner.getEntries()[2]);
				choiceBTSpinner.setValueIndex(2);
				Settings.singleton(SettingsPrefrences.this).saveSetting("blueTooth", "0");
				Settings.singleton(SettingsPrefrences.this).saveSetting("playOnlyBT", "0");
				chkVoiceCommand.setEnabled(false);
				
				
				
			}

		}
		else if (preference.equals(chkRunOnBT)) 
		{
			
			// These two boxes only mirror their state into the store. setMotoSpeak reads the same
			// keys back.
			isChecked = chkRunOnBT.isChecked();
			Settings.singleton(this).saveSetting("chkRunOnBT",
					isChecked ? "1" : "0");

		}
		else if (preference.equals(chkVoiceCommand)) 
		{
			
			isChecked = chkVoiceCommand.isChecked();
			Settings.singleton(this).saveSetting("chkVoiceCommand",
					isChecked ? "1" : "0");

		}
		return false;

	}

	/**
	 * Managed dialogs are built once per id and reused. This cancels one that is still showing
	 * before it is shown again.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (dialog.isShowing()) {
			dialog.cancel();
		}
	}

	/**
	 * Called once per dialog id. Later showDialog calls reuse the returned dialog, so a title set
	 * here stays fixed. The default label sits above DIALOG_NOTE; that order does not change
	 * matching, and an unknown id breaks out and returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog alertDialog = null;

		dialogTitle = getResources().getString(
				R.string.alert_dialog_connection_title);

		switch (id) {

		case DIALOG_CLEAR_DATA:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alert_dialog_clear_data_title)
					.setMessage(R.string.alert_dialog_clear_data_msg)
					.setPositiveButton(getString(R.string.okay_action),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									
								}
							})
					.setNegativeButton(getString(R.string.cancel_action), null)
					.create();
			return alertDialog;

		default:
			break;

		case DIALOG_NOTE:
			// DIALOG_NOTE builds a note dialog only when Account.note has text.
			if (id == DIALOG_NOTE && Account.note != null
					&& !Account.note.equals("")) {
				alertDialog = new AlertDialog.Builder(this)
						.setMessage(Account.note)

						.setPositiveButton(getString(R.string.okay_action),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								})
						.setNegativeButton(getString(R.string.cancel_action),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				return alertDialog;
			}
			// without a note, falls through to the connection error dialog

		case DIALOG_EMAIL_ENTRY_ERROR:
			// The error dialog reuses the entry layout with the connection error as title.
			// Building it also clears isAuthenticationRunning.
			isAuthenticationRunning = false;
			dialogTitle = Account.connectionError;
			// falls through: same entry dialog, titled with the connection error
		case DIALOG_EMAIL_ENTRY:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.addaccountdialog, null);

			emailIdText = (EditText) textEntryView
					.findViewById(R.id.emailId_edit);
			passwordText = (EditText) textEntryView
					.findViewById(R.id.password_edit);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

			// The neutral button copies the typed values into Account and opens the manual
			// account-type screen. The OK button validates the fields and hands over to
			// setAccount.
			emailDialog = new AlertDialog.Builder(this)
					.setTitle(dialogTitle)
					.setView(textEntryView)

					.setNeutralButton(R.string.alert_email_dialog_manual,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Reassigned so the fields read belong to this dialog and not
									// to one built later.
									emailIdText = (EditText) textEntryView.findViewById(R.id.emailId_edit);
									passwordText = (EditText) textEntryView.findViewById(R.id.password_edit);
									emailId = emailIdText.getText().toString();
									password = passwordText.getText()
											.toString();

									Intent intent = new Intent(
											SettingsPrefrences.this,
											AccountType.class);
									
									Account.emailId = emailIdText.getText().toString();
									Account.password = passwordText.getText().toString();
									
									startActivityForResult(intent, 1);
									
								}

							})

					.setPositiveButton(R.string.alert_email_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Log.d("<<SettingActivity>>",
											"On OK button click");
									// the entry and error dialogs each have their fields: read this one's
									emailIdText = (EditText) textEntryView.findViewById(R.id.emailId_edit);
									passwordText = (EditText) textEntryView.findViewById(R.id.password_edit);
									emailId = emailIdText.getText().toString();
									password = passwordText.getText()
											.toString();
									
									
									
									// An empty address or password cancels email reading: every
									// email box is unchecked and disabled and the email flag is
									// saved as "0", the same as the cancel button.
									if (emailId.equals("")
											|| password.equals("")) {
										chkPlayEmail.setChecked(false);
										chkPlayEmailMessage.setChecked(false);
										chkPlayEmailSender.setChecked(false);
										chkPlayEmailSubject.setChecked(false);

										chkPlayEmailSender.setEnabled(false);
										chkPlayEmailSubject.setEnabled(false);
										chkPlayEmailMessage.setEnabled(false);
										scrEmailSettings.setEnabled(false);

										Settings.singleton(
												SettingsPrefrences.this)
												.saveSetting(
														getResources()
																.getString(
																		R.string.playEmailSetting),
														"0");
										
									}
									else
									{
										setAccount();
										dismissDialog(DIALOG_EMAIL_ENTRY);
									}
									

								}
							})
					.setNegativeButton(R.string.alert_email_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Log.d("<<SettingActivity>>",
											"On Cancel button click");

									chkPlayEmail.setChecked(false);
									chkPlayEmailMessage.setChecked(false);
									chkPlayEmailSender.setChecked(false);
									chkPlayEmailSubject.setChecked(false);

									chkPlayEmailSender.setEnabled(false);
									chkPlayEmailSubject.setEnabled(false);
									chkPlayEmailMessage.setEnabled(false);
									scrEmailSettings.setEnabled(false);

									Settings.singleton(SettingsPrefrences.this)
											.saveSetting(
													getResources().getString(
															R.string.playEmailSetting),
													"0");
									
									
								}
							}).create();

			

			emailDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// Back reloads every widget from the store, so the email box unchecks if no
					// account was added. Returning false keeps the dialog's own back handling.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						
						refresh();
					}
					return false;
				}
				
			});
			return emailDialog;
			
		
		// Asks the user directly when the device scan failed; findDeviceName triggers it with 144
		// through hBT. Yes stores the flag as "1" and reloads; no moves on to the note dialog
		// through handler.
		case DIALOG_IS_MOTO:
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.moto_speak))
					.setMessage("Do you have Motorola Headset?")
					.setPositiveButton(getString(R.string.yes_action),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									
									  Settings.singleton( SettingsPrefrences.this).saveSetting(
									  "chkMotoSpeakPrivacy", "1");
									  
									  setMotoSpeak();
									
								}
							})
					.setNegativeButton(getString(R.string.no_action),
				
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									
									handler.sendEmptyMessage(233);
									dismissDialog(DIALOG_IS_MOTO);
								}
							}).create();
			return alertDialog;
		
		
		case DIALOG_MOTO_NOTE:
			
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.moto_speak))
					.setMessage(getResources().getString(R.string.moto_speak_msg))
					.setPositiveButton(getString(R.string.yes_action),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// The page address is the resource string with the telephony
									// device id appended. The sound plays before the browser
									// opens.
									TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

									String url = getResources().getString(
											R.string.motoURL)
											+ telephony.getDeviceId();
									
									
									playRes(R.raw.moto_speak, true);
									
									
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									SettingsPrefrences.this.startActivity(intent);
								}
							})
					.setNegativeButton(getString(R.string.no_action),
				
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// No turns the feature off and reloads the dependent widgets.
									chkMotoSpeak.setChecked(false);
									Settings.singleton(SettingsPrefrences.this).saveSetting("chkMotoSpeakPrivacy", "0");
									setMotoSpeak();
								}
							}).create();
			return alertDialog;

		
	
				case DIALOG_PURCHASE:
					dialogTitle = getResources().getString(
							R.string.alert_dialog_purchase_title);
					alertDialog = new AlertDialog.Builder(this)
							.setTitle(dialogTitle)

							.setPositiveButton(getString(R.string.okay_action),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int which) {

											// Opens the purchase page from a resource string in
											// the browser.
											Intent viewIntent = new Intent(Intent.ACTION_VIEW,
													Uri.parse(getResources().getString(R.string.purchaseURL)));

											SettingsPrefrences.this.startActivity(viewIntent);

										}
									})
							.setNegativeButton(getString(R.string.cancel_action),
									null).create();
					return alertDialog;

		}
		return alertDialog;

	}

	/**
	 * Fills the static Account from this dialog's fields. Account.setHost returns whether the
	 * address needs manual setup. If it does, the account-type screen opens and this activity
	 * finishes. Otherwise any note is shown once and cleared, the progress dialog appears, and
	 * run() is started on a new thread.
	 */
	protected void setAccount() {

		Account.clear();
		Account.emailId = emailIdText.getText().toString();

		Account.password = passwordText.getText().toString();
		boolean newProvider = Account.setHost(SettingsPrefrences.this);
		
		
		if (newProvider) {
			Intent intent = new Intent(this, AccountType.class);
			Account.emailId = emailIdText.getText().toString();
			Account.password = passwordText.getText().toString();
			this.startActivityForResult(intent, 1);
			finish();
		} else {
			if (Account.note != null && !Account.note.equals("")) {
				Toast.makeText(SettingsPrefrences.this, Account.note,
						Toast.LENGTH_LONG).show();
				Account.note = "";
			}

			Log.i("MotoSpeak", "Stat Progress");

			emailProgress = ProgressDialog
					.show(SettingsPrefrences.this, "",
							getResources().getString(R.string.authentication),
							true);

			 Thread thread = new Thread(SettingsPrefrences.this);
			 thread.start();
		}
	}

	/**
	 * Runs off the UI thread and reports back through the handler. The success path also writes
	 * the account to the database and starts listening on it.
	 */
	@Override
	public void run() {
		
		Log.i("MotoSpeak", " IN progreess run");
		try {
			emailAccount = new EmailAccount();
			// The returned account is the one run() checks, stores and listens on below.
			emailAccount = emailAccount.saveSettings();
			email = new EmailOperation();
			// An address already on record sets msg to the already-exists text. That text is not
			// the success string, so the error dialog follows.
			if (email.hasEmailAccountSet(emailAccount)) {
				msg = getResources().getString(
						R.string.email_account_already_exists);
			} else {
				// This flag is set only while a real connection check runs. onSaveInstanceState
				// reads it so a recreated activity knows a dialog was in play.
				isAuthenticationRunning = true;
				msg = "";
				ImapClient imapClient = new ImapClient();
				msg = imapClient.checkConnection(emailAccount);
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
		}
		isAuthenticationRunning = false;
		// Only the exact string "connected" counts as success. Any other result, including an
		// exception message or none, posts message 0, which the handler shows as the entry-error
		// dialog.
		if (!ImapClient.CONNECTED.equals(msg)) {
			handler.sendEmptyMessage(0);
		} else {
			Settings.singleton(SettingsPrefrences.this).saveSetting(
					getResources().getString(
							R.string.emailAccount),
					"1");
			// After the account is added, the last element of the shared list is taken as the new
			// account and starts listening.
			email = new EmailOperation();
			email.addNewAccount();

			// The account is written to the database only after a successful check.
			DBAdapter db = new DBAdapter(SettingsPrefrences.this);
			db.open();
			db.insertEmailAccount(emailAccount);
			db.close();
			ReadEmails readEmails = new ReadEmails();
			int size = EmailOperation.emailAccountList.size();
			readEmails
					.startListening(EmailOperation.emailAccountList.get(size - 1));

		}

		// The dialog from setAccount is dismissed on both the success and failure paths.
		emailProgress.dismiss();
	}

	public void showEmailSettings() {

		Intent intent = new Intent(this, AccountsActivity.class);
		startActivity(intent);

	}


	/**
	 * Picks a lookup path. The reflection path is used when the firmware is unknown (-1) and
	 * Bluetooth is supported, or when it is NEW; otherwise the backport adapter is used. Results
	 * reach hBT: 133 for a bonded device with a matching name, 455 for no adapter or no match, 144
	 * when an exception escapes.
	 */
	public void findDeviceName(boolean isStart) {
		try {

			if (DriveSafely.deviceFirmware == -1
					&& DriveSafely.isDeviceSupportBT()) {
				findDeviceNameInNew();

			} else if (DriveSafely.deviceFirmware == DriveSafely.NEW) {
				findDeviceNameInNew();

			} else {

				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();

				if (mBluetoothAdapter == null) {
					Log.d("MotoSpeak", "Bluetooth mBluetoothAdapter = null  ");
					hBT.sendEmptyMessage(455);

				} else {

					// Only bonded devices are examined; a device in range but not bonded is never
					// matched.
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
							.getBondedDevices();

					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							device.getBluetoothClass().getDeviceClass();

							if (DriveSafely.isFriendlyName(device.getName())) {
								// With isStart false, a match only returns, with no message
								// posted.
								if (isStart)
									hBT.sendEmptyMessage(133);
								return;
							}
						}
						Log.d("MotoSpeak",
								"\t (pairedDevices.size()== 0)   ");
					}

					// Reached with no bonded devices or after the loop ends with no match.
					hBT.sendEmptyMessage(455);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			hBT.sendEmptyMessage(144);
		}
	}


/**
 * Bound to the creating thread's looper like handler. 133 stores the flag as "1", reloads and
 * plays the sound. 455 stores "0", reloads and shows the note dialog. 144 asks the user directly.
 */
private Handler hBT = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 133) 
			{
				Settings.singleton( SettingsPrefrences.this).saveSetting(
				  "chkMotoSpeakPrivacy", "1");
				  setMotoSpeak();
				  playRes(R.raw.moto_speak, true);
				
			}
			else if(msg.what == 455)
			{
				Settings.singleton( SettingsPrefrences.this).saveSetting(
						  "chkMotoSpeakPrivacy", "0");
						  setMotoSpeak();
				try {
					showDialog(DIALOG_MOTO_NOTE);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			else if(msg.what == 144)
			{
				showDialog(DIALOG_IS_MOTO);
			}
		}
	};

	/**
	 * Reaches the platform Bluetooth classes by reflection. A null argument list stands for no
	 * parameters. The six reflection exceptions are only printed and post nothing to hBT. Other
	 * exceptions propagate to findDeviceName, which posts 144.
	 */
	private void findDeviceNameInNew() {

		try {
			Class<?> BTAdapter = Class
					.forName("android.bluetooth.BluetoothAdapter");

			Class<?> BTDevice = Class
					.forName("android.bluetooth.BluetoothDevice");

			Method getDefaultAdapter = BTAdapter.getMethod("getDefaultAdapter",
					null);

			Method getBondedDevices = BTAdapter.getMethod("getBondedDevices",
					null);

			Method getName = BTDevice.getMethod("getName", null);

			Object adapterObj = getDefaultAdapter.invoke(null, null);

			if (adapterObj == null) {

				hBT.sendEmptyMessage(455);
			} else {

				Set devices = (Set) getBondedDevices.invoke(adapterObj, null);

				if (devices.size() > 0) {
					for (Iterator iterator = devices.iterator(); iterator
							.hasNext();) {
						Object deviceObj = iterator.next();

						String name = (String) getName
								.invoke(deviceObj, null);

						// The first matching name posts 133 and ends the scan, as in the backport
						// path.
						if (DriveSafely.isFriendlyName(name)) {
							hBT.sendEmptyMessage(133);
							return;
						}

					}
				}

				hBT.sendEmptyMessage(455);
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * True when audio is routed to a Bluetooth A2DP device.
	 */
	private boolean isBTConnected() {
		AudioManager ambt = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return ambt.isBluetoothA2dpOn();
	}

	/**
	 * Plays a raw sound only when no call is ringing or active and the "enabled" setting is not
	 * "0". It also plays only when "playOnlyBT" is not "1", or "chkMotoSpeakPrivacy" is not "1",
	 * or A2DP is on. For example, with both flags "1" and no A2DP link it stays silent. Any
	 * exception is discarded.
	 */
	public void playRes(int res, boolean isBlockQuoteDriving) {

		try {
			
			if (DriveSafely.PHONE_STATE != TelephonyManager.CALL_STATE_RINGING
					&& DriveSafely.PHONE_STATE != TelephonyManager.CALL_STATE_OFFHOOK) 
			{
				if (!Settings.singleton(this).getSetting("enabled", "0").equals("0"))
				{
					if((Settings.singleton(this).getSetting("playOnlyBT", "0").equals("1") && Settings.singleton(this).getSetting("chkMotoSpeakPrivacy", "0").equals("1") && isBTConnected())
					|| !Settings.singleton(this).getSetting("playOnlyBT", "0").equals("1") || !Settings.singleton(this).getSetting("chkMotoSpeakPrivacy", "0").equals("1"))
					{
						// The player is created with the Driving.driving context, and playback is
						// scaled by the current music-stream volume.
						mp = MediaPlayer.create(Driving.driving, res);
		
						AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		
						mp.setVolume(streamVolume, streamVolume);
		
						mp.start();
		
						// The player releases itself when playback ends, and mp is cleared when it is
						// still the latest, so stopPlay skips it.
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer player) {
								player.release();
								if (mp == player) {
									mp = null;
								}
							}
						});
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Acts only on a player that is currently playing. A player that exists but is not playing is
	 * left for its completion listener.
	 */
	public void stopPlay() {

		try {
			Log.e("MotoSpeak", " STOP PLay");
			if (mp != null && mp.isPlaying()) {
				mp.stop();
				// a stopped player does not complete, so it is released here
				mp.release();
				mp = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
