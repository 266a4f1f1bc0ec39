/*
 * Edits the automatic email reply: its subject, its body and an on/off toggle, loaded from
 * Settings with string-resource defaults. Every edit raises both the local isChanged flag and
 * DriveSafely.isEmailResponseChanged. onPause copies the field values into DriveSafely, and
 * onResume puts them back when that flag is set. The Save menu item writes the email settings,
 * plus any pending text-response settings held in DriveSafely, then clears both flags. Discard
 * reloads the stored values. Back with pending changes opens the options menu instead of leaving.
 */
package com.alvonor.speak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import torravik.ly.Settings;

/**
 * Prompt the driver to enter/select a response
 * 
 * Auto response message to the caller to the let them know that the person is driving
 * 
 */

public class EmailResponderActivity extends Activity implements MenuItem.OnMenuItemClickListener,
		View.OnKeyListener, CompoundButton.OnCheckedChangeListener {

	// variable declarations
	EditText txtResponse;
	/**
	 * Kept so onMenuItemClick can tell which item was tapped by comparing against them.
	 */
	MenuItem mnuSave, mnuDiscard;
	private int index;
	/**
	 * Set true in onPause and not cleared afterwards, so once the screen has been paused, menu
	 * clicks no longer finish the activity.
	 */
	private boolean isTabbed;
	private EditText responseSubjectText;
	private ToggleButton autoResponseToggleButton;
	/**
	 * Raised by any text edit or toggle change; cleared only by Save or Discard.
	 */
	private boolean isChanged;
	/**
	 * Mirror of the toggle, written to settings as "1" or "0" under the lower-case "emailResponse"
	 * key.
	 */
	private boolean isChecked;

	// Activity lifecycle methods
	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// setting XML file to view
		setContentView(R.layout.email_autoresponder);
		super.onCreate(savedInstanceState);

		// getting components and initializing them

		txtResponse = (EditText) findViewById(R.id.txtResponse);
		responseSubjectText = (EditText) findViewById(R.id.response_subject_text);

		// getting button state for Emailr Auto response
		autoResponseToggleButton = (ToggleButton) findViewById(R.id.emailResponseToggle);
		// Only the stored value "1" means on; the default "0" or any other value leaves the toggle
		// off. The listener is attached afterwards, so this initial load does not mark the screen
		// changed.
		autoResponseToggleButton.setChecked(Settings.singleton(this)
				.getSetting("emailResponse", "0").equals("1"));
		isChecked = autoResponseToggleButton.isChecked();
		autoResponseToggleButton.setOnCheckedChangeListener(this);

		// Getting automatic email response subject
		responseSubjectText
				.setText(Settings.singleton(this).getSetting(
						"EmailResponseSubject",
						getResources().getString(
								R.string.emailmessage_subject)));
		// Getting automatic email response message
		txtResponse.setText(Settings.singleton(this).getSetting("EmailResponse",
				getResources().getString(R.string.emailmessage)));

		// Only the body field gets the key listener, so Enter hides the keyboard there but not in
		// the subject field.
		txtResponse.setOnKeyListener(this);

		// checking if the text box is updated
		TextWatcher validationTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// afterTextChanged also fires for setText calls, so loads done after the watcher
				// is attached (onResume, Discard) raise these flags too.
				isChanged = true;
				DriveSafely.isEmailResponseChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		};

		// One watcher instance serves both fields. It is attached after the initial setText calls,
		// so loading stored text in onCreate does not count as a change.
		txtResponse.addTextChangedListener(validationTextWatcher);
		responseSubjectText.addTextChangedListener(validationTextWatcher);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MotoSpeak", " In onResume");
		Log.d("MotoSpeak", " In onResume isEmailResponseChanged="
				+ DriveSafely.isEmailResponseChanged);

		// Restores the edits that onPause stashed in DriveSafely; these setText calls pass through
		// the watcher and raise isChanged again.
		if (DriveSafely.isEmailResponseChanged) {
			txtResponse.setText(DriveSafely.emailResponseMsg);
			autoResponseToggleButton.setChecked(DriveSafely.emailResponse);
			responseSubjectText.setText(DriveSafely.emailResponseSubject);
		}
	}

	/**
	 * Checking the state of the toggle button
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Seeded from the stored value in onCreate; this keeps the latest toggle state for the
		// save paths.
		this.isChecked = isChecked;
		DriveSafely.emailResponse = isChecked;
		isChanged = true;
		DriveSafely.isEmailResponseChanged = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isTabbed = true;
		// Unedited screens leave DriveSafely's email values untouched.
		if (isChanged) {
			DriveSafely.emailResponse = autoResponseToggleButton.isChecked();
			DriveSafely.emailResponseMsg = txtResponse.getText().toString();
			DriveSafely.emailResponseSubject = responseSubjectText.getText()
					.toString();
			Log.d("MotoSpeak", " dialog returns = ");
		}

	}

	// display dialog to the user to confirm the option
	private void createResponderDialog(Context context, String msg,
			String title) {
		index = 0;
		new AlertDialog.Builder(context).setTitle(title)
				.setMessage(msg)
				.setNeutralButton(R.string.alert_reponder_dialog_discard,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								index = 2;
							}
						})
				.setPositiveButton(R.string.alert_reponder_dialog_save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								index = 1;
								Settings.singleton(EmailResponderActivity.this)
										.saveSetting(
												"EmailResponse",
												txtResponse.getText()
														.toString());
								Settings.singleton(EmailResponderActivity.this)
										.saveSetting(
												"EmailResponseSubject",
												responseSubjectText.getText()
														.toString());
								Settings.singleton(EmailResponderActivity.this)
										.saveSetting(
												"emailResponse",
												(isChecked) ? "1" : "0");
							}
						}).show();
	}

	// Creating optional menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mnuSave = menu.add(getResources().getString(R.string.save));
		mnuSave.setIcon(android.R.drawable.ic_menu_save);
		mnuSave.setOnMenuItemClickListener(this);
		mnuDiscard = menu.add(getResources().getString(R.string.discard));
		mnuDiscard.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		mnuDiscard.setOnMenuItemClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	// Defining actions for menu click event
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		// The body key "EmailResponse" and the toggle key "emailResponse" differ only by case, so
		// they must not be swapped or merged.
		if (item.equals(mnuSave)) {
			if (isChanged) {
				Settings.singleton(this).saveSetting("EmailResponse",
						txtResponse.getText().toString());
				Settings.singleton(this).saveSetting("EmailResponseSubject",
						responseSubjectText.getText().toString());
				Settings.singleton(this).saveSetting("emailResponse",
						(isChecked) ? "1" : "0");
			}

			// Also commits the text-message response pending in DriveSafely, so one Save stores
			// edits from both response screens.
			if (DriveSafely.isTxtResponseChanged) {
				Settings.singleton(this).saveSetting("SMSResponse",
						DriveSafely.txtResponseMsg);
				Settings.singleton(this).saveSetting("choiceResponse",
						DriveSafely.txtResponse ? "1" : "0");
			}

			DriveSafely.isTxtResponseChanged = false;
			DriveSafely.isEmailResponseChanged = false;
			isChanged = false;

		} else if (item.equals(mnuDiscard)) {
			// Discard puts the stored subject, message and toggle back in the fields, then clears
			// the changed flags that those changes set again.
			responseSubjectText.setText(Settings.singleton(this).getSetting("EmailResponseSubject",
					getResources().getString(R.string.emailmessage_subject)));
			txtResponse.setText(Settings.singleton(this).getSetting("EmailResponse",
					getResources().getString(R.string.emailmessage)));
			autoResponseToggleButton.setChecked(Settings.singleton(this)
					.getSetting("emailResponse", "0").equals("1"));
			// The setText and setChecked calls above go through the watcher and toggle listener,
			// which also rewrite DriveSafely.emailResponse, so the flags must be cleared after
			// them.
			DriveSafely.isEmailResponseChanged = false;
			DriveSafely.isTxtResponseChanged = false;
			isChanged = false;

		}
		// The activity closes itself only if it has never been paused.
		if (!isTabbed) {

			finish();
		}
		return false;
	}

	/**
	 * Handle back button click
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean superResult;
		if (keyCode == KeyEvent.KEYCODE_BACK)

			if (isChanged || DriveSafely.isTxtResponseChanged) {
				// Shows the Save/Discard menu. super.onKeyDown is skipped here, so this back press
				// does not leave the screen.
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
				superResult = false;
			} else
				superResult = super.onKeyDown(keyCode, event);
		else {
			superResult = super.onKeyDown(keyCode, event);
		}
		return superResult;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Returning true consumes Enter, so no newline is added to the body field.
			imm.hideSoftInputFromWindow(txtResponse.getWindowToken(), 0);
			handled = true;
		}

		return handled;

	}

}
