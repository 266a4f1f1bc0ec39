/*
 * Collects outgoing SMTP settings (server, port, security type and an optional login) for an email
 * account and passes them on to the settings check screen. One static helper opens it for a new
 * account, and the other opens it with ACTION_EDIT and a list position. onCreate fills the fields
 * from the account, and a shared text watcher keeps the Next button enabled only while the fields
 * are valid. onNext copies the values into both the account object and static fields on Account.
 * When the result comes back as RESULT_OK, onActivityResult either updates the stored account and
 * reloads the shared list, or inserts a new account and starts listening for its mail.
 */
package com.alvonor.speak.email.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.email.service.EmailOperation;
import com.android.email.service.ReadEmails;
import com.alvonor.speak.R;
import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.data.EmailDAO;
import com.alvonor.speak.model.EmailAccount;

import torravik.ly.Settings;
import torravik.ly.email.Account;

public class AccountSetupOutgoing extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Key under which the EmailAccount travels as a Serializable, in both the launching intent and
	 * the saved instance state.
	 */
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_MAKE_DEFAULT = "makeDefault";

	private EditText mUsernameView;
	private EditText mPasswordView;
	private EditText mServerView;
	private EditText mPortView;
	private ViewGroup mRequireLoginSettingsView;
	private CheckBox mRequireLoginView;
	private Button mNextButton;
	/**
	 * Index into EmailOperation.emailAccountList, read from the "position" extra; it is 0 when the
	 * extra is absent.
	 */
	private int position;

	Spinner securityTypeSmtpSpinner;
	/**
	 * The order must match the spinner's entries, because onCreate selects the spinner item by the
	 * index of the matching string here.
	 */
	private String[] securityTypes = new String[] { "NONE", "SSL", "TLS" };

	private EmailAccount mAccount;
	private boolean extra = false;

	/**
	 * Sets no intent action, so a successful result later takes the add-account branch in
	 * onActivityResult.
	 */
	public static void actionOutgoingSettings(Context context,
			EmailAccount account, boolean makeDefault) {
		Intent i = new Intent(context, AccountSetupOutgoing.class);
		i.putExtra(EXTRA_ACCOUNT, account);
		i.putExtra(EXTRA_MAKE_DEFAULT, makeDefault);
		context.startActivity(i);

	}

	/**
	 * ACTION_EDIT is what onActivityResult checks to update the existing account instead of
	 * inserting a new one.
	 */
	public static void actionEditOutgoingSettings(Context context,
			EmailAccount account, int position) {
		Intent i = new Intent(context, AccountSetupOutgoing.class);
		i.setAction(Intent.ACTION_EDIT);
		i.putExtra(EXTRA_ACCOUNT, account);
		i.putExtra("position", position);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_setup_outgoing);
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(EXTRA_ACCOUNT)) {
			mAccount = (EmailAccount) savedInstanceState
					.getSerializable(EXTRA_ACCOUNT);

		}

		mAccount = (EmailAccount) getIntent().getSerializableExtra(EXTRA_ACCOUNT);

		// When the intent carries an account, it is replaced by the shared list entry at the given
		// position; an out-of-range index throws, is caught here, and leaves the intent's account
		// in place.
		if (mAccount != null) {
			try {
				extra = true;
				Log.d("extra ", "position gt acc from  list" + position);
				position = getIntent().getIntExtra("position", 0);
				Log.d("extra ", "position gt acc from  list" + position);

				mAccount = EmailOperation.emailAccountList.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			extra = false;
		}

		mUsernameView = (EditText) findViewById(R.id.account_username);
		mPasswordView = (EditText) findViewById(R.id.account_password);
		mServerView = (EditText) findViewById(R.id.account_server);
		mPortView = (EditText) findViewById(R.id.account_port);
		mRequireLoginView = (CheckBox) findViewById(R.id.account_require_login);
		mRequireLoginSettingsView = (ViewGroup) findViewById(R.id.account_require_login_settings);
		securityTypeSmtpSpinner = (Spinner) findViewById(R.id.account_security_type_smtp);

		mNextButton = (Button) findViewById(R.id.next);
		mNextButton.setOnClickListener(this);
		// The checkbox starts from a persisted setting where only "1" means checked. The listener
		// is attached afterwards, so this initial setChecked does not save the setting again.
		mRequireLoginView.setChecked(Settings.singleton(this)
				.getSetting("chkLoginRequire", "0").equals("1"));
		mRequireLoginView.setOnCheckedChangeListener(this);

		// One watcher is shared by all four fields, so any edit re-runs validateFields.
		TextWatcher validationTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validateFields();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int before, int after) {
				// Do nothing
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Do nothing
			}
		};
		mUsernameView.addTextChangedListener(validationTextWatcher);
		mPasswordView.addTextChangedListener(validationTextWatcher);
		mServerView.addTextChangedListener(validationTextWatcher);
		mPortView.addTextChangedListener(validationTextWatcher);
		// Limits port input to digits before parseInt in onNext; a number too large for an int
		// still makes parseInt throw, and failure reports it.
		mPortView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		// The account is read again from the intent, and saved state then takes precedence, so the
		// fields below show the restored or passed-in account.
		mAccount = (EmailAccount) getIntent().getSerializableExtra(EXTRA_ACCOUNT);
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(EXTRA_ACCOUNT)) {
			mAccount = (EmailAccount) savedInstanceState
					.getSerializable(EXTRA_ACCOUNT);
		}
		try {

			Log.d("MotoSpeak", " email Account " + mAccount);
			// A null mAccount throws here; the exception is caught below and shown as a toast.
			if (mAccount.getEmailId() != null) {
				mUsernameView.setText(mAccount.getEmailId());
			}
			if (mAccount.getPassword() != null) {
				mPasswordView.setText(mAccount.getPassword());
			}
			if (mAccount.getSmtpHost() != null) {
				mServerView.setText(mAccount.getSmtpHost());
			}

			if (mAccount.getSecurityTypeSmtp() != null) {
				Log.d("secirity ",
						"mAccount.getSecurityTypeSmtp()="
								+ mAccount.getSecurityTypeSmtp());
				// Matches the stored type against the array; for example "TLS" selects index 2,
				// and an unknown value leaves the spinner at its default.
				for (int i = 0; i < securityTypes.length; i++) {
					if (securityTypes[i].equals(mAccount.getSecurityTypeSmtp())) {
						securityTypeSmtpSpinner.setSelection(i);
						break;
					}
				}
			}
			// -1 marks an unset port, and in that case the field is left empty.
			if (mAccount.getSmtpPort() != -1) {
				mPortView.setText(Integer.toString(mAccount.getSmtpPort()));
			}

			validateFields();
		} catch (Exception e) {
			failure(e);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated activity restore the account in onCreate, where saved state overrides
		// the intent extra.
		outState.putSerializable(EXTRA_ACCOUNT, mAccount);
		EmailAccount e = (EmailAccount) outState
				.getSerializable(EXTRA_ACCOUNT);
		Log.d("MotoSpeak", " sec = " + e.getSecurityTypeSmtp());

	}

	/**
	 * Next needs a valid server and port, plus username and password only while login is required;
	 * with login unchecked, empty credentials still allow Next. A disabled button draws its
	 * drawables at alpha 128 out of 255.
	 */
	private void validateFields() {
		mNextButton
				.setEnabled(Utility.domainFieldValid(mServerView)
						&& Utility.requiredFieldValid(mPortView)
						&& (!mRequireLoginView.isChecked() || (Utility
								.requiredFieldValid(mUsernameView) && Utility
								.requiredFieldValid(mPasswordView))));
		Utility.setCompoundDrawablesAlpha(mNextButton,
				mNextButton.isEnabled() ? 255 : 128);
	}

	private void updatePortFromSecurityType() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("MotoSpeak", " In AccountSetup outgoing Activity code="
				+ requestCode);
		// RESULT_OK is reported to the caller whatever resultCode came back.
		setResult(RESULT_OK);

		// Only a successful result saves anything; otherwise the screen stays open.
		if (resultCode == RESULT_OK) {

			if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {

				Log.d("MotoSpeak",
						" In  AccountSetup outgoing Activity -> onActivityResult -> from ACTION_EDIT");
				Log.d("MotoSpeak",
						" In  AccountSetup outgoing  account securoty smtp = "
								+ mAccount.getSecurityTypeSmtp());

				// mAccount holds the values set in onNext, and these are written back to the
				// database as an update.
				EmailDAO emailDAO = new EmailDAO();
				emailDAO.executeQuery(EmailDAO.UPDATE, AccountSetupOutgoing.this, mAccount);
				DBAdapter db = new DBAdapter(this);
				db.open();
				// Reloads the shared list from the database after the update, so in-memory
				// entries match the stored rows.
				EmailOperation.emailAccountList = db.fetchData();
				db.close();
				Log.d("MotoSpeak",
						"Size = " + EmailOperation.emailAccountList.size());
				finish();

			} else {
				Log.d("MotoSpeak",
						" In  AccountSetup outgoing Activity -> onActivityResult -> ");

				EmailOperation email = new EmailOperation();
				email.addNewAccount();
				// The new account is taken as the last list element; for example, a size of 3
				// gives index 2.
				int position = EmailOperation.emailAccountList.size();

				DBAdapter db = new DBAdapter(this);
				db.open();
				boolean dbcreate = db
						.insertEmailAccount(EmailOperation.emailAccountList
								.get(position - 1));
				Log.i("MotoSpeak", " account added " + dbcreate);
				db.close();
				// The same entry is inserted into the database, passed to Account.sendEmailInfo,
				// and then given a listener, in that order.
				Account.sendEmailInfo(EmailOperation.emailAccountList.get(position - 1));
				Log.d("MotoSpeak", "email added");
				ReadEmails readEmails = new ReadEmails();

				readEmails.startListening(EmailOperation.emailAccountList.get(position - 1));

				finish();

			}
		}
	}

	private void onNext() {
		try {
			// Values go both into mAccount, which is passed to the check screen, and into static
			// Account fields. The spinner text is stored as the security type, so it must stay one
			// of the securityTypes strings for onCreate to reselect it.
			mAccount.setSmtpHost(mServerView.getText().toString());
			mAccount.setSmtpPort(Integer.parseInt(mPortView.getText()
					.toString()));
			Account.smtpHost = mServerView.getText().toString();
			Account.smtpPort = Integer
					.parseInt(mPortView.getText().toString());
			Account.securityTypeSmtp = String.valueOf(securityTypeSmtpSpinner
					.getSelectedItem());
			mAccount.setSecurityTypeSmtp(String.valueOf(securityTypeSmtpSpinner
					.getSelectedItem()));

			AccountSetupCheckSettings.actionCheckSettings(this, mAccount,
					false, true);
		} catch (Exception e) {
			failure(e);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.next:
			onNext();
			break;

		}
	}

	/**
	 * Shows or hides the credential fields, persists the choice under the key onCreate reads, and
	 * revalidates because the credential requirement has changed.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		mRequireLoginSettingsView.setVisibility(isChecked ? View.VISIBLE
				: View.GONE);
		Settings.singleton(this).saveSetting("chkLoginRequire",
				isChecked ? "1" : "0");
		validateFields();
	}

	/**
	 * Logs the exception and shows its message appended straight after "Not Able to connect"; a
	 * null message appears as "null".
	 */
	private void failure(Exception e) {
		Log.e("MotoSpeak", "Failure", e);
		String toastText = " Not Able to connect" + e.getMessage();

		Toast toast = Toast.makeText(getApplication(), toastText,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
