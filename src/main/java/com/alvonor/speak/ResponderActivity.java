/*
 * Edits the automatic SMS reply text and its on/off toggle, which are loaded from the Settings
 * keys "SMSResponse" and "choiceResponse". Any edit sets the local isChanged flag and the shared
 * DriveSafely.isTxtResponseChanged flag. onPause copies the text and toggle into DriveSafely's
 * static fields, and onResume copies them back while that flag is set, so unsaved edits survive
 * leaving and returning to the screen. The Save menu item writes the reply settings and, when
 * DriveSafely marks them changed, the email reply settings. Discard reloads from Settings, and
 * both items clear every change flag.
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

public class ResponderActivity extends Activity implements
		MenuItem.OnMenuItemClickListener, View.OnKeyListener, CompoundButton.OnCheckedChangeListener {
	EditText txtResponse;
	private ToggleButton txtResponseToggle;
	/**
	 * Mirrors the toggle and is the value written to "choiceResponse" on save, as "1" or "0".
	 */
	private boolean isChecked;
	/**
	 * Set when the user edits the text or toggle, or when onResume restores them; cleared only by
	 * the Save and Discard menu items.
	 */
	private boolean isChanged;
	/**
	 * Shared across instances; reset to 0 when the save/discard dialog opens, then set to 1 by its
	 * Save button or 2 by its Discard button.
	 */
	private static int index = 0;
	MenuItem mnuSave, mnuDiscard;
	/**
	 * Set on the first onPause and never cleared; after that, menu clicks leave the activity open
	 * instead of finishing it.
	 */
	private boolean isTabbed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.responder);
		super.onCreate(savedInstanceState);
		txtResponse = (EditText) findViewById(R.id.txtResponse);
		txtResponseToggle = (ToggleButton) findViewById(R.id.choiceResponseToggle);
		// The toggle is loaded before its listener is attached a few lines below, so the initial
		// state neither fires onCheckedChanged nor marks the screen changed.
		txtResponseToggle.setChecked(Settings.singleton(this).getSetting(
				"choiceResponse", "0").equals("1"));
		isChecked = txtResponseToggle.isChecked();
		txtResponseToggle.setOnCheckedChangeListener(this);
		// Falls back to the app's default message string when no reply is stored; it is set before
		// the TextWatcher is added, so loading does not count as an edit.
		txtResponse.setText(Settings.singleton(this).getSetting("SMSResponse",
				getResources().getString(R.string.smsmessage)));
		txtResponse.setOnKeyListener(this);
		TextWatcher validationTextWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				isChanged = true;
				DriveSafely.isTxtResponseChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
		txtResponse.addTextChangedListener(validationTextWatcher);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restoring the text here fires the watcher, which sets isChanged again, so the back key
		// keeps offering the save menu.
		if (DriveSafely.isTxtResponseChanged) {
			txtResponse.setText(DriveSafely.txtResponseMsg);
			txtResponseToggle.setChecked(DriveSafely.txtResponse);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isTabbed = true;
		if (isChanged) {
			// Only the toggle and text are published here; the change flag was already set by the
			// watcher or listener.
			DriveSafely.txtResponse = txtResponseToggle.isChecked();
			DriveSafely.txtResponseMsg = txtResponse.getText().toString();

			Log.d("MotoSpeak", " dialog returns = ");
		}
	}

	private void createResponderDialog(Context con, final String msg,
			final String dialogType) {

		index = 0;

		new AlertDialog.Builder(con).setTitle(dialogType).setMessage(msg)
				.setNeutralButton(R.string.alert_reponder_dialog_discard,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						index = 2;
					}
				})

				.setPositiveButton(R.string.alert_reponder_dialog_save,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						index = 1;

						Settings.singleton(ResponderActivity.this)
								.saveSetting("SMSResponse",
										txtResponse.getText().toString());
						Settings.singleton(ResponderActivity.this)
								.saveSetting("choiceResponse",
										isChecked ? "1" : "0");
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mnuSave = menu.add(getResources().getString(R.string.save));

		// Set icon
		mnuSave.setIcon(android.R.drawable.ic_menu_save);
		mnuSave.setOnMenuItemClickListener(this);
		mnuDiscard = menu.add(getResources().getString(R.string.discard));

		// Set icon
		mnuDiscard.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		mnuDiscard.setOnMenuItemClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.equals(mnuSave)) {
			// Reply settings are written only when this screen was edited, and email reply values
			// only when DriveSafely marks them changed, so saving here also commits the email
			// screen's pending edits.
			if (isChanged) {
				Settings.singleton(ResponderActivity.this).saveSetting(
						"SMSResponse", txtResponse.getText().toString());
				Settings.singleton(ResponderActivity.this).saveSetting(
						"choiceResponse", isChecked ? "1" : "0");
			}
			if (DriveSafely.isEmailResponseChanged) {
				Settings.singleton(ResponderActivity.this).saveSetting(
						"EmailResponse", DriveSafely.emailResponseMsg);
				Settings.singleton(ResponderActivity.this).saveSetting(
						"EmailResponseSubject",
						DriveSafely.emailResponseSubject);
				Settings.singleton(ResponderActivity.this).saveSetting(
						"emailResponse",
						DriveSafely.emailResponse ? "1" : "0");
			}

			// The flags are cleared after saving, so a later back press leaves without opening the
			// menu.
			DriveSafely.isEmailResponseChanged = false;
			DriveSafely.isTxtResponseChanged = false;
			isChanged = false;

		} else if (item.equals(mnuDiscard)) {
			// The reply and toggle go back to what is stored before the flags are cleared, since
			// both changes mark the screen as changed again.
			txtResponse.setText(Settings.singleton(this).getSetting("SMSResponse",
					getResources().getString(R.string.smsmessage)));
			txtResponseToggle.setChecked(Settings.singleton(this).getSetting(
					"choiceResponse", "0").equals("1"));
			DriveSafely.isEmailResponseChanged = false;
			DriveSafely.isTxtResponseChanged = false;
			isChanged = false;

		}
		if (!isTabbed) {
			finish();
		}
		// Returning false leaves the click unconsumed, so the menu's default handling still runs.
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The parameter hides the field, hence the this prefix.
		this.isChecked = isChecked;
		isChanged = true;
		DriveSafely.isTxtResponseChanged = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Unsaved changes: show the save/discard menu instead of leaving
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (isChanged || DriveSafely.isEmailResponseChanged)) {
			// The back press is not passed to the superclass, so the activity is not closed here,
			// and handled stays false.
			getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Enter hides the soft keyboard and is consumed, so the key is not passed on to the field.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtResponse.getWindowToken(), 0);
			handled = true;
		}
		return handled;

	}

}
