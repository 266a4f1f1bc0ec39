/*
 * Drives the app's settings screens under Robolectric and checks what each control writes to
 * stored settings, read and preset through the ScreensTest get and set helpers. Those screens are
 * the Preferences screen reached from Init's menu, the auto-responder tabs and SettingsActivity.
 * Each test starts from TestHost.setUp, and the helpers drain the main looper with idle after a
 * click, so listeners, dialogs and started activities exist before the asserts run. Order matters
 * in several tests: values are set before a screen is built so it reads them, and one responder
 * screen is paused before another saves.
 */
package com.alvonor.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.alvonor.speak.ScreensTest.clickMenu;
import static com.alvonor.speak.ScreensTest.get;
import static com.alvonor.speak.ScreensTest.idle;
import static com.alvonor.speak.ScreensTest.pairHeadset;
import static com.alvonor.speak.ScreensTest.set;
import static com.alvonor.speak.ScreensTest.startInit;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.email.service.EmailOperation;
import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.email.account.AccountsActivity;
import com.alvonor.speak.model.EmailAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import torravik.ly.email.Account;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * The Robolectric application, used to write a file to app storage and to open DBAdapter on
	 * the same storage the screens use.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	/**
	 * Takes the path a user takes: accepts the EULA, pairs a headset, starts Init and picks
	 * Preferences from its menu. It then checks the started intent names SettingsPrefrences and
	 * builds that activity from the same intent. The controller is returned so a test can pause
	 * and resume the screen.
	 */
	private ActivityController<SettingsPrefrences> preferencesFromMenu() {
		set("eula", "1");
		pairHeadset();
		Init init = startInit();
		clickMenu(init, R.string.preferences);
		Intent intent = shadowOf(init).getNextStartedActivity();
		assertEquals(SettingsPrefrences.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsPrefrences.class, intent).setup();
	}

	/**
	 * Clicks the preference the way its screen would and idles so its change listener and any
	 * dialog have run. The preference is returned for state checks, and a key missing from the
	 * screen fails with a NullPointerException.
	 */
	private static Preference click(SettingsPrefrences prefs, String key) {
		Preference pref = prefs.findPreference(key);
		pref.performClick(prefs.getPreferenceScreen());
		idle();
		return pref;
	}

	/**
	 * Opens a list preference's dialog and taps the item at index in the newest dialog. The index
	 * is a position in the shown list.
	 */
	private static void choose(SettingsPrefrences prefs, String key, int index) {
		click(prefs, key);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		idle();
	}

	@Test
	public void preferencesStoreEachCheckboxAndListAndOpenEmailSettings() {
		// Puts an account in the shared account list before the screen opens; the email_settings
		// click at the end is checked with this list non-empty.
		EmailOperation.emailAccountList.add(new EmailAccount());
		SettingsPrefrences prefs = preferencesFromMenu().get();
		// Pairs of checkbox key and the stored setting it writes, so the loop steps by two.
		// chkRunOnBT and chkVoiceCommand store under their own keys.
		String[] boxes = { "chkPlaySender", "playSMSSender", "chkPlayMessage", "playSMSMessage", "chkPlayTxt", "playSMS",
				"chkPlayAcros", "internetLingo", "chkShake", "shake", "chkPlayAudioNotification", "playAudioNotification",
				"chkPlayCaller", "playCaller", "chkRunOnMagnet", "runOnMagnet", "chkRunOnBT", "chkRunOnBT",
				"chkVoiceCommand", "chkVoiceCommand", "chkPlayEmailSender", "playEmailSenderSetting",
				"chkPlayEmailSubject", "playEmailSubjectSetting", "chkPlayEmailMessage", "playEmailMessageSetting" };
		// a new install: lingo and shake are on in effect, so they show ticked
		assertTrue(((CheckBoxPreference) prefs.findPreference("chkPlayAcros")).isChecked());
		assertTrue(((CheckBoxPreference) prefs.findPreference("chkShake")).isChecked());
		// Each click flips the box, so the stored value is the opposite of what it showed.
		// Example: chkShake starts ticked, so its click stores "0" under shake.
		for (int i = 0; i < boxes.length; i += 2) {
			CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(boxes[i]);
			boolean was = box.isChecked();
			click(prefs, boxes[i]);
			assertEquals(boxes[i], was ? "0" : "1", get(boxes[i + 1]));
			// At i == 2 the message box has just been clicked, but playSMS still reads "0" and the
			// sender box is disabled. After chkPlayTxt at i == 4, the checks below the loop find
			// the sender box enabled with playSMSSender at "1".
			if (i == 2) {
				assertEquals("0", get("playSMS"));
				assertFalse(prefs.findPreference("chkPlaySender").isEnabled());
			}
		}
		assertEquals("1", get("playSMSSender"));
		assertTrue(prefs.findPreference("chkPlaySender").isEnabled());
		choose(prefs, "choice_words", 0);
		choose(prefs, "choice_voice", 0);
		choose(prefs, "choice_voice_speed", 3);
		// The second headset choice writes three settings at once, audioOutput "1", blueTooth "1"
		// and playOnlyBT "0", and sets the summary text.
		choose(prefs, "choice_bt", 1);
		assertEquals("0", get("choiceWords"));
		assertEquals("0", get("choiceVoice"));
		assertEquals("3", get("voiceSpeed"));
		assertEquals("1", get("audioOutput"));
		assertEquals("1", get("blueTooth"));
		assertEquals("0", get("playOnlyBT"));
		assertEquals("Bluetooth headset and phone", prefs.findPreference("choice_bt").getSummary());

		click(prefs, "email_settings");
		assertEquals(AccountsActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void headsetOptionEnablesAndDisablesBluetoothOptions() {
		// With a headset paired, the three Bluetooth options start enabled and playOnlyBT reads
		// "1".
		SettingsPrefrences prefs = preferencesFromMenu().get();
		String[] bluetooth = { "choice_bt", "chkRunOnBT", "chkVoiceCommand" };
		for (String key : bluetooth) {
			assertTrue(key, prefs.findPreference(key).isEnabled());
		}
		assertEquals("1", get("playOnlyBT"));
		// Turning the headset option off stores "0" for privacy, clears playOnlyBT and blueTooth,
		// and disables every key in the bluetooth array.
		click(prefs, "chkMotoSpeak");
		assertEquals("0", get("chkMotoSpeakPrivacy"));
		assertEquals("0", get("playOnlyBT"));
		assertEquals("0", get("blueTooth"));
		for (String key : bluetooth) {
			assertFalse(key, prefs.findPreference(key).isEnabled());
		}
		// A fresh screen built without an intent reads the stored settings, so the options stay
		// disabled after a rebuild.
		prefs = Robolectric.buildActivity(SettingsPrefrences.class).setup().get();
		for (String key : bluetooth) {
			assertFalse(key, prefs.findPreference(key).isEnabled());
		}
		// A click on the disabled chkRunOnBT leaves it unticked, while the stored chkRunOnBT reads
		// "1".
		assertFalse(((CheckBoxPreference) click(prefs, "chkRunOnBT")).isChecked());
		assertEquals("1", get("chkRunOnBT"));

		click(prefs, "chkMotoSpeak");
		assertEquals("1", get("chkMotoSpeakPrivacy"));
		assertEquals("1", get("playOnlyBT"));
		for (String key : bluetooth) {
			assertTrue(key, prefs.findPreference(key).isEnabled());
		}
	}

	@Test
	public void lockedChoicesWithoutSerialOpenPurchaseScreenAndStoreNothing() {
		ActivityController<SettingsPrefrences> controller = preferencesFromMenu();
		SettingsPrefrences prefs = controller.get();
		// The second word choice is stored directly. The later choices, word index 4, voice 2,
		// speed 5 and the email box, each start a purchase prompt instead.
		choose(prefs, "choice_words", 1);
		assertEquals("1", get("choiceWords"));
		choose(prefs, "choice_words", 4);
		choose(prefs, "choice_voice", 2);
		choose(prefs, "choice_voice_speed", 5);
		click(prefs, "chkPlayEmail");
		List<Intent> prompts = new ArrayList<>();
		// Started intents come back newest first, so the selection extras read 4, 3, 2, 1.
		// Inserting each at the front leaves prompts ordered from selection 1 to 4, which matches
		// the rows of texts.
		for (Intent i; (i = shadowOf(prefs).getNextStartedActivity()) != null;) {
			assertEquals(PurchaseCodeActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(4 - prompts.size(), i.getIntExtra("selection", 0));
			prompts.add(0, i);
		}
		assertEquals(4, prompts.size());
		// After a pause and resume, only the unlocked word choice is stored. The voice and speed
		// choices were never written, and the lists show "1", "0" and "3".
		controller.pause().resume();
		assertEquals("1", get("choiceWords"));
		assertNull(get("choiceVoice"));
		assertNull(get("voiceSpeed"));
		assertEquals("0", get("playEmailSetting"));
		assertEquals("1", ((ListPreference) prefs.findPreference("choice_words")).getValue());
		assertEquals("0", ((ListPreference) prefs.findPreference("choice_voice")).getValue());
		assertEquals("3", ((ListPreference) prefs.findPreference("choice_voice_speed")).getValue());
		assertFalse(((CheckBoxPreference) prefs.findPreference("chkPlayEmail")).isChecked());

		int[][] texts = { { R.string.word_title, R.string.word_msg_txt }, { R.string.voice_title, R.string.voice_msg_txt },
				{ R.string.speed_title, R.string.speed_msg_txt }, { R.string.email_title, R.string.email_msg_txt } };
		// Each prompt built from its intent must show the title and body for its selection. Only
		// the email prompt, n == 3, is also used to enter a code.
		for (int n = 0; n < 4; n++) {
			PurchaseCodeActivity prompt = Robolectric.buildActivity(PurchaseCodeActivity.class, prompts.get(n)).setup().get();
			assertEquals(prompt.getString(texts[n][0]), prompt.getTitle().toString());
			assertEquals(prompt.getString(texts[n][1]), ((TextView) prompt.findViewById(R.id.purchase_code_Text)).getText().toString());
			if (n == 3) {
				// Entering a code from the email prompt starts AccountDialog and finishes the
				// prompt. No serial is stored along the way.
				prompt.findViewById(R.id.enaterCodeButton).performClick();
				assertEquals(AccountDialog.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
				assertTrue(prompt.isFinishing());
			}
		}
		assertNull(get("serial"));
	}

	/**
	 * Sets a field's text without saving, as typing would.
	 */
	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	@Test
	public void responderTabsSaveTheirTexts() {
		set("eula", "1");
		pairHeadset();
		Init init = startInit();
		clickMenu(init, R.string.response);
		Intent intent = shadowOf(init).getNextStartedActivity();
		AutoResponderActivity tabs = Robolectric.buildActivity(AutoResponderActivity.class, intent).setup().get();
		// The responder screen is a TabHost with an sms tab and an email tab, and sms is selected
		// first. Each tab's content intent is built as its own activity below.
		TabHost tabHost = tabs.getTabHost();
		ShadowTabHost.ShadowTabSpec smsTab = shadowOf(shadowOf(tabHost).getSpecByTag("sms"));
		ShadowTabHost.ShadowTabSpec emailTab = shadowOf(shadowOf(tabHost).getSpecByTag("email"));
		assertEquals("Txts", smsTab.getIndicatorLabel());
		assertEquals("EMail", emailTab.getIndicatorLabel());
		assertEquals("sms", tabHost.getCurrentTabTag());

		// Text plus a ticked toggle, saved from the menu, stores the reply text and turns
		// choiceResponse to "1".
		ResponderActivity sms = Robolectric.buildActivity(ResponderActivity.class, smsTab.getContentAsIntent()).setup().get();
		type(sms, R.id.txtResponse, "Driving, text you later");
		sms.findViewById(R.id.choiceResponseToggle).performClick();
		clickMenu(sms, R.string.save);
		assertEquals("Driving, text you later", get("SMSResponse"));
		assertEquals("1", get("choiceResponse"));

		// The email tab stores subject, body and the emailResponse flag under separate keys.
		EmailResponderActivity email = Robolectric.buildActivity(EmailResponderActivity.class, emailTab.getContentAsIntent()).setup().get();
		type(email, R.id.response_subject_text, "Out driving");
		type(email, R.id.txtResponse, "I will answer when I stop.");
		email.findViewById(R.id.emailResponseToggle).performClick();
		clickMenu(email, R.string.save);
		assertEquals("Out driving", get("EmailResponseSubject"));
		assertEquals("I will answer when I stop.", get("EmailResponse"));
		assertEquals("1", get("emailResponse"));
	}

	@Test
	public void discardKeepsStoredTextsAndSaveInOtherTabStoresPendingEdits() {
		set("SMSResponse", "stored sms");
		set("EmailResponse", "stored email");
		// Both stored texts are set before the screens are built, so each screen opens showing
		// them.
		EmailResponderActivity email = Robolectric.buildActivity(EmailResponderActivity.class).setup().get();
		type(email, R.id.txtResponse, "discarded");
		// Discard puts the stored text back in the field.
		clickMenu(email, R.string.discard);
		assertEquals("stored email", get("EmailResponse"));
		// a discarded edit is gone from the screen, so a later Save does not store it
		assertEquals("stored email", ((EditText) email.findViewById(R.id.txtResponse)).getText().toString());
		clickMenu(email, R.string.save);
		assertEquals("stored email", get("EmailResponse"));
		ActivityController<ResponderActivity> sms = Robolectric.buildActivity(ResponderActivity.class).setup();
		sms.pause().resume(); // as a tab: the menu no longer closes the screen
		type(sms.get(), R.id.txtResponse, "discarded");
		sms.get().findViewById(R.id.choiceResponseToggle).performClick();
		clickMenu(sms.get(), R.string.discard);
		clickMenu(sms.get(), R.string.save);
		assertEquals("stored sms", get("SMSResponse"));
		// Discard also undoes the unsaved toggle click, so choiceResponse stays unset and the
		// toggle shows off.
		assertNull(get("choiceResponse"));
		assertFalse(((ToggleButton) sms.get().findViewById(R.id.choiceResponseToggle)).isChecked());
		// nothing is pending after Save or Discard, so Back leaves the screen
		type(sms.get(), R.id.txtResponse, "kept");
		clickMenu(sms.get(), R.string.save);
		assertEquals("kept", get("SMSResponse"));
		// Right after a Save nothing is pending, so Back finishes the screen.
		back(sms.get());
		assertTrue(sms.get().isFinishing());
		ActivityController<EmailResponderActivity> emailScreen = Robolectric.buildActivity(EmailResponderActivity.class).setup();
		emailScreen.pause().resume();
		type(emailScreen.get(), R.id.txtResponse, "kept too");
		clickMenu(emailScreen.get(), R.string.save);
		back(emailScreen.get());
		assertTrue(emailScreen.get().isFinishing());
		set("SMSResponse", "stored sms");
		set("EmailResponse", "stored email");

		// A pending edit in a paused sms screen is stored by a Save in the email screen, while the
		// email text stays as stored.
		sms = Robolectric.buildActivity(ResponderActivity.class).setup();
		type(sms.get(), R.id.txtResponse, "typed in the sms tab");
		sms.pause();
		email = Robolectric.buildActivity(EmailResponderActivity.class).setup().get();
		clickMenu(email, R.string.save);
		assertEquals("typed in the sms tab", get("SMSResponse"));
		assertEquals("stored email", get("EmailResponse"));

		// The same holds the other way: an email edit left pending is stored by a Save in a new
		// sms screen.
		ActivityController<EmailResponderActivity> emailTab = Robolectric.buildActivity(EmailResponderActivity.class).setup();
		type(emailTab.get(), R.id.txtResponse, "typed in the email tab");
		emailTab.pause();
		clickMenu(Robolectric.buildActivity(ResponderActivity.class).setup().get(), R.string.save);
		assertEquals("typed in the email tab", get("EmailResponse"));
	}

	private static void back(Activity screen) {
		// A down then an up event, as a hardware Back press sends.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void savingEditedEmailReplyKeepsStoredAutoReplyOn() {
		set("emailResponse", "1");
		// A stored emailResponse of "1" shows the toggle ticked, and saving new text keeps the
		// flag at "1".
		EmailResponderActivity email = Robolectric.buildActivity(EmailResponderActivity.class).setup().get();
		assertTrue(((ToggleButton) email.findViewById(R.id.emailResponseToggle)).isChecked());
		type(email, R.id.txtResponse, "Back soon.");
		clickMenu(email, R.string.save);
		assertEquals("Back soon.", get("EmailResponse"));
		assertEquals("1", get("emailResponse"));
	}

	/** Issue 21 items 7 and 15: the entry dialog shown again after a failed check reads what is typed in it. */
	@Test
	public void entryDialogShownAgainAfterAFailedCheckReadsItsOwnFields() throws Exception {
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The first click shows the address entry dialog, and the same click is passed as the way
		// to show it again.
		CheckBox playEmail = screen.findViewById(R.id.chkPlayEmail);
		playEmail.performClick();
		enterAnAddressAgainAfterAFailedCheck(playEmail::performClick);
		// in the Preferences email is behind the purchase check: the dialog a serial leads to
		SettingsPrefrences prefs = Robolectric.buildActivity(SettingsPrefrences.class).setup().get();
		// The Preferences screen opens the same entry dialog by dialog id, and the same call
		// reopens it.
		prefs.showDialog(7);
		enterAnAddressAgainAfterAFailedCheck(() -> prefs.showDialog(7));
	}

	/** greenmail.test is known to the mail-settings server; nothing answers on its port, so each check fails. */
	private static void enterAnAddressAgainAfterAFailedCheck(Runnable reopen) throws Exception {
		// The entry dialog is the newest dialog. Its reference is kept to check that the same
		// instance shows again.
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.emailId_edit)).setText("driver@greenmail.test");
		((EditText) entry.findViewById(R.id.password_edit)).setText("secret");
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The check answers on its own schedule. The wait ends when SerialCheckTest.answer() gives
		// a dialog other than the entry one.
		await(() -> SerialCheckTest.answer() != null && SerialCheckTest.answer() != entry);
		AlertDialog failed = SerialCheckTest.answer();
		assertEquals("Connection failed", shadowOf(failed).getTitle().toString());
		// Dismissing the failure with its negative button returns the user to where the entry can
		// be reopened.
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		idle();
		reopen.run();
		// The reopened dialog must be the kept instance, so the new address below goes into the
		// fields that are actually shown.
		assertTrue(entry.isShowing());
		((EditText) entry.findViewById(R.id.emailId_edit)).setText("second@greenmail.test");
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The stored address must be the second one typed, not the first.
		assertEquals("second@greenmail.test", Account.emailId);
		// The second check fails too, so its dialog is awaited and dismissed.
		await(failed::isShowing);
		failed.dismiss();
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms sleep, about five seconds. Each round also idles, so results
		// posted to the main looper from other threads get run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * True when any child of the switcher shows the text, whichever child is current.
	 */
	private static boolean shows(TextSwitcher switcher, String text) {
		for (int i = 0; i < switcher.getChildCount(); i++) {
			if (text.contentEquals(((TextView) switcher.getChildAt(i)).getText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void settingsScreenStoresBoxesAndListsResetsDefaultsAndClearsStoredNames() throws Exception {
		// A 3000-byte file of stored name audio. The size line is then expected to read "2KB".
		try (java.io.FileOutputStream out = app.openFileOutput("5551234567.mp3", 0)) {
			out.write(new byte[3000]);
		}
		DBAdapter db = new DBAdapter(app).open();
		// A database row for the same number, which the clear-data step must remove along with the
		// file.
		db.insertAudioFile("5551234567", "5551234567.mp3", "http://names.example/5551234567");
		db.close();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextSwitcher size = screen.findViewById(R.id.txt_switcher_file_size);
		await(() -> shows(size, "2KB"));

		// Three parallel arrays: box id, stored key and default state, matched by index.
		int[] boxes = { R.id.chkPlayAcros, R.id.chkShake, R.id.chkPlayAudioNotification, R.id.chkPlayCaller, R.id.chkBlueTooth,
				R.id.chkRunOnStratUP, R.id.chkRunOnMagnet, R.id.chkRunOnSpeed };
		String[] keys = { "internetLingo", "shake", "playAudioNotification", "playCaller", "blueTooth", "runOnStartUP",
				"runOnMagnet", "chkRunOnSpeed" };
		boolean[] defaults = { true, true, true, true, false, true, false, false };
		for (int i = 0; i < boxes.length; i++) {
			CheckBox box = screen.findViewById(boxes[i]);
			box.performClick();
			assertEquals(keys[i], box.isChecked() ? "1" : "0", get(keys[i]));
			// Each box must end away from its default so the reset below is visible. If the first
			// click landed on the default, a second click moves it off again.
			if (box.isChecked() == defaults[i]) {
				box.performClick();
			}
		}
		// The defaults button must set every box and stored value back to the defaults array, for
		// example "1" for shake and "0" for blueTooth.
		screen.findViewById(R.id.btn_default_settings).performClick();
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(keys[i], defaults[i], ((CheckBox) screen.findViewById(boxes[i])).isChecked());
			assertEquals(keys[i], defaults[i] ? "1" : "0", get(keys[i]));
		}

		((Spinner) screen.findViewById(R.id.choiceWords)).setSelection(0);
		idle();
		assertEquals("0", get("choiceWords"));
		((Spinner) screen.findViewById(R.id.choiceVoice)).setSelection(1);
		idle();
		assertEquals("0", get("choiceVoice"));
		assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("selection", 0));

		// Clear data asks first. After the positive button, the size reads "0KB", app storage is
		// empty, the row is gone and the button is hidden.
		screen.findViewById(R.id.btn_clear_data).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> shows(size, "0KB"));
		assertEquals(0, app.fileList().length);
		db = new DBAdapter(app).open();
		assertNull(db.fetchAudioFile("5551234567"));
		db.close();
		assertEquals(View.GONE, screen.findViewById(R.id.btn_clear_data).getVisibility());
	}
}
