/*
 * Shows and collects the incoming mail settings (email id, password, server host, port, security
 * type), either to edit an existing EmailAccount, when started with ACTION_EDIT plus "account" and
 * "position" extras, or to set up a new one from the static Account fields. A shared text watcher
 * revalidates the form on every edit, so Done is enabled only while all four fields pass the
 * Utility checks. Done copies the fields into the account and hands it to
 * AccountSetupCheckSettings; onActivityResult then updates the account through EmailDAO or moves
 * on to AccountSetupOutgoing. run() and TimeoutCountDownRunner work as a pair: run() checks the
 * connection and interrupts the timer, and the timer interrupts the connection thread after 30
 * seconds, with both reporting through handler, which opens dialogs via onCreateDialog.
 */
package com.alvonor.speak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.email.service.EmailOperation;
import com.android.email.service.ReadEmails;
import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.data.EmailDAO;
import com.alvonor.speak.email.ImapClient;
import com.alvonor.speak.email.account.AccountSetupCheckSettings;
import com.alvonor.speak.email.account.AccountSetupOutgoing;
import com.alvonor.speak.email.account.Utility;
import com.alvonor.speak.model.EmailAccount;

import torravik.ly.Settings;
import torravik.ly.email.Account;

public class ManualEmailSettingActivity extends Activity implements
		View.OnClickListener, Runnable, View.OnKeyListener, DialogInterface.OnClickListener {
	/**
	 * Request code used when AccountSetupOutgoing is started from onActivityResult.
	 */
	public static final int ACTIVITY_REQUEST_CODE = 1;
	private EmailAccount emailAccount;
	/**
	 * Key shared by actionEditIncomingSettings, which writes the extra, and onCreate, which reads
	 * it back.
	 */
	private static final String EXTRA_ACCOUNT = "account";
	private Button doneButton;
	private TextView serverView;
	private ProgressDialog emailProgress;
	/**
	 * Index into EmailOperation.emailAccountList for the account being edited; 0 when the extra is
	 * absent.
	 */
	private int position;
	private EmailOperation email;
	/**
	 * The timer and connection threads refer to each other: each one interrupts the other when it
	 * finishes first.
	 */
	private Thread timer;
	private Thread connectionThread;

	EditText emailIdText;
	EditText passwordText;
	EditText hostText;
	EditText portText;
	Spinner securityTypeSpinner;
	/**
	 * Result text of the last connection check; onCreateDialog copies it into the error dialog.
	 */
	String msg = "";
	private static final int CONNECTION_ERROR_DIALOG = 0; 
	private static final  int CONNECTION_TIMEOUT_DIALOG = 1;
	Dialog connectionDialog = null;
	private String errorMessage = "";
	/**
	 * Used both as the handler's timeout message code and as the timeout in seconds: the countdown
	 * waits (31 - 1) * 1000 = 30000 ms.
	 */
	private static int TIMEOUT = 31;
	Dialog alertDialog;
	
	public ManualEmailSettingActivity() {
	}
	/**
	 * Created on the activity's thread, so dialogs are shown there even though run() and the timer
	 * post from worker threads. The TIMEOUT code opens the timeout dialog, and other codes (run()
	 * posts 21) open the error dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == TIMEOUT) {
				Log.d("MotoSpeak", "Msg " + msg.toString());
				Log.d("<<ManualEmailsetting>>", "msg. = " + msg.toString());
				Account.connectionError = "TIME OUT ";
				Log.d("<<ManualEmailsetting>>", "msg. = " + Account.connectionError);
				showDialog(CONNECTION_TIMEOUT_DIALOG);
			} else {

				System.out.println("Msg " + msg.toString());
				Log.d("<<ManualEmailsetting>>", "msg. = " + msg.toString());
				if ((msg != null) && !msg.equals("connected")) {
					showDialog(CONNECTION_ERROR_DIALOG);					
				}
			} 
		}
	};
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_manual_email_setting);
		
		Intent intent = getIntent();
		Bundle extras=intent.getExtras();

		emailIdText = (EditText) findViewById(R.id.emailId_edit);
		passwordText = (EditText) findViewById(R.id.password_edit);
		hostText = (EditText) findViewById(R.id.imap_server_edit);
		portText= (EditText) findViewById(R.id.port_edit);
		securityTypeSpinner= (Spinner) findViewById(R.id.security_type_spinner);
		doneButton = ( Button)findViewById(R.id.done_button);
		serverView = (TextView) findViewById(R.id.server_view);

		
		doneButton.setOnClickListener(this);
		class MyTextWatcher implements TextWatcher {
			public void afterTextChanged(Editable s) {
				validateFields();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		}
		// Only digits can be typed into the port, and Done stays off while it is empty.
		portText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		// One watcher instance serves all four fields, so an edit in any of them revalidates the
		// whole form.
		MyTextWatcher validationTextWatcher = new MyTextWatcher();
		emailIdText.addTextChangedListener(validationTextWatcher);
		passwordText.addTextChangedListener(validationTextWatcher);
		hostText.addTextChangedListener(validationTextWatcher);
		portText.addTextChangedListener(validationTextWatcher);
		
		// Fields are first filled from the static Account values; the edit branch below overwrites
		// them.
		emailIdText.setText(Account.emailId);
		passwordText.setText(Account.password);
		hostText.setText(Account.host);
		
		// The presence of the account extra is what selects the edit branch.
		emailAccount = (EmailAccount) getIntent().getSerializableExtra(EXTRA_ACCOUNT);
		position = getIntent().getIntExtra("position", 0);
		if (emailAccount != null) {
			try {
				// The deserialized extra is replaced by the list entry at position, so edits apply
				// to the object held in the shared list; if the lookup throws, the extra is kept.
				emailAccount = EmailOperation.emailAccountList.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("MotoSpeak", "emailAccount is not null = " + emailAccount);
			emailIdText.setText(emailAccount.getEmailId());
			passwordText.setText(emailAccount.getPassword());
			hostText.setText(emailAccount.getHost());
			portText.setText(emailAccount.getPort() + "");
			// A store of "imap", in any case, gets the IMAP label; every other store gets the POP
			// label.
			if(emailAccount.getStore().equalsIgnoreCase("imap"))
			{
				serverView.setText(R.string.imap_server);
			}
			else
			{
				serverView.setText(R.string.pop_server);
			}
			// The index in securityTypes that matches the account's security type becomes the
			// spinner selection; with no match, the spinner keeps its default.
			for(int spinnerPosition=0; spinnerPosition<securityTypes.length; spinnerPosition++)
			{
				if (securityTypes[spinnerPosition].equals(emailAccount.getSecurityType()))
				{
					securityTypeSpinner.setSelection(spinnerPosition);
					return;
				}				
			}
		} else {
			String[] emailParts = splitEmail(Account.emailId);
			String username = emailParts[0];
			String domain = emailParts[1];
			hostText.setText(domain);
			// A POP account is shown with port 110 by default; any other type is shown as IMAP
			// with 993. A port already set is kept.
			if (Account.accountType == Account.POP) {
				if (Account.port == 0) {
					Account.port = 110;
				}
				portText.setText(Account.port + "");
				serverView.setText(R.string.pop_server);
			} else {
				if (Account.port == 0) {
					Account.port = 993;
				}
				portText.setText(Account.port + "");
				serverView.setText(R.string.imap_server);
				
			}

		}
		
	}

	/**
	 * Check the values in the fields and decide if it makes sense to enable the
	 * "Done" button
	 */
	private void validateFields() {
		// Done is enabled only when the host passes domainFieldValid and the password, email id
		// and port each pass requiredFieldValid.
		doneButton.setEnabled(Utility.domainFieldValid(hostText)&& Utility.requiredFieldValid(passwordText)
				&&Utility.requiredFieldValid(emailIdText)&&Utility.requiredFieldValid(portText));
		// Icons on the button are dimmed to alpha 128 of 255 while it is disabled.
		Utility.setCompoundDrawablesAlpha(doneButton,doneButton.isEnabled() ? 255 : 128);
	}

	/**
	 * Order of these names is the index order used to select the spinner entry in onCreate.
	 */
	private String[] securityTypes= {"NONE","SSL","TLS"};

	@Override
	public void onPause() {
		// Dismisses the progress dialog so it is not left showing once the activity leaves the
		// foreground.
		Log.i("<<SettingsActivity>>", "oN Pause");
		if (emailProgress != null && emailProgress.isShowing()) {
			Log.i("<<SettingsActivity>>", "stop Progress");
			emailProgress.dismiss();
		}
		super.onPause();
		
	}
	
	public void onClick(View v) {
		if (v.equals(doneButton)) {
			// Edit path: writes the fields into the existing account and checks it.
			// Integer.parseInt throws NumberFormatException for a digit string beyond int range,
			// such as 99999999999.
			if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
				emailAccount.setEmailId(emailIdText.getText().toString());
				emailAccount.setPassword(passwordText.getText().toString());
				emailAccount.setHost(hostText.getText().toString().trim());
				emailAccount.setPort(Integer.parseInt(portText.getText().toString()));
				emailAccount.setSecurityType(String.valueOf(securityTypeSpinner.getSelectedItem()));
				
				AccountSetupCheckSettings.actionCheckSettings(this, emailAccount, true, false);
			} else {
				
				Log.d("<<ManualsettingActivity>>", "On DONE button click");
				// New-account path: the values go into the static Account fields, and
				// saveSettings() returns the EmailAccount that the code continues with.
				Account.emailId = emailIdText.getText().toString();
				Account.password = passwordText.getText().toString();
				Account.host = hostText.getText().toString().trim();
				String port = portText.getText().toString().trim();
				Account.port = Integer.parseInt(port);
				Account.securityType = String.valueOf(securityTypeSpinner.getSelectedItem());
				Log.i("<<Manual Setting OnClick>>", Account.securityType);
				
				emailAccount = new EmailAccount();
				emailAccount  = emailAccount.saveSettings();
				Log.d("MotoSpeak", "<<Manual Settings >> email Account id " + emailAccount);
				email = new EmailOperation();
				// For an account that already exists, the title is turned red with a message and
				// no settings check starts.
				if (email.hasEmailAccountSet(emailAccount)) {
					msg = getResources().getString(R.string.email_account_already_exists);
					setTitleColor(Color.RED);	
					setTitle(getResources().getString(R.string.alert_dialog_email_already_exists));
					
				} else {
					// Hides the soft keyboard before the check screen opens.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(emailIdText.getWindowToken(), 0);
					Account.setProperties();
					// saveSettings() is called again after Account.setProperties(), and this newer
					// result is the one passed to the check.
					emailAccount  = emailAccount.saveSettings();
					AccountSetupCheckSettings.actionCheckSettings(this, emailAccount, true, false);
				}
			}
		}
	}
	
	/**
	 * ACTION_EDIT is the marker that onClick and onActivityResult test to choose their edit
	 * branches; the activity is started without a request for a result.
	 */
	public static void actionEditIncomingSettings(Activity context, EmailAccount account, int position) {
		Intent i = new Intent(context, ManualEmailSettingActivity.class);
		i.setAction(Intent.ACTION_EDIT);
		i.putExtra(EXTRA_ACCOUNT, account);
		i.putExtra("position", position);
		context.startActivity(i);
	}
	/**
	 * Connection check meant to run on connectionThread alongside TimeoutCountDownRunner on timer.
	 * On interruption or an exception it returns early, and the finally block still stops the
	 * timer on every exit.
	 */
	public void run() {
		Log.d("<<ManualsettingActivity>>", "In RUN ");
		try {
			msg = "";
			Account.setProperties();
			emailAccount = emailAccount.saveSettings();
			ImapClient imapClient = new ImapClient();
			msg = imapClient.checkConnection(emailAccount);
			if (Thread.currentThread().isInterrupted()) {
				Log.i("<<ManualEmailSettingActivity.RUN>>", "Stopped conn  thread");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception's text becomes the message for the error dialog.
			msg = e.getMessage();	
			return;
		} finally {
			Log.i("<<ManualEmailSettingActivity.RUN>>", "Stop timer thread");
			if (timer.isAlive()) {
				Log.i("<<ManualEmailSettingActivity.RUN>>", "Timer thread is alive");
				timer.interrupt();
			}
		}
		// Any non-null result other than ImapClient.CONNECTED posts code 21, which the handler
		// turns into the connection error dialog.
		if ((msg != null) && !msg.equals(ImapClient.CONNECTED)) {
			Log.d("<<ManualsettingActivity>>", "Connection failed");
			handler.sendEmptyMessage(21);
		} else {
			Log.d("<<ManualsettingActivity>>", "Connection successful");
			Log.d("MotoSpeak", "\n\n#########\n<<MailReceiver >> Start Service  Thread ");
			// On success, marks an email account as configured, registers and stores the account,
			// then starts listening on the last entry of EmailOperation.emailAccountList.
			Settings.singleton(this).saveSetting(getResources().getString(R.string.emailAccount), "1");
			EmailOperation email = new EmailOperation();
			email.addNewAccount();
			DBAdapter db = new DBAdapter(this);
			db.open();
			boolean dbcreate = db.insertEmailAccount(emailAccount);
			Log.i("<<AccountsActivity>>", " account added " + dbcreate);
			db.close();
			Log.d("<<ManualsettingActivity>>", "email added");
			ReadEmails readEmails = new ReadEmails();
			int size = EmailOperation.emailAccountList.size();
			readEmails.startListening((EmailOperation.emailAccountList.get(size - 1)));
			Log.d("<<ManualsettingActivity>>", "new listener started");
			this.finish();
		}
		emailProgress.dismiss();
	}
	/**
	 * Polls once a second. Once 30000 ms have passed, it interrupts connectionThread, posts
	 * TIMEOUT and dismisses the progress dialog.
	 */
	class TimeoutCountDownRunner implements Runnable {
		public void run() {
			Log.d("<<TimeoutCountDownRunner>>", " Timer Started ");
			long startTime = System.currentTimeMillis();
			long timeout = (TIMEOUT-1) * 1000;
			while (!Thread.currentThread().isInterrupted()) {
				// Same as now - start > 30000, e.g. 30001 ms after the start it fires.
				if (System.currentTimeMillis() - timeout > startTime) {
					Log.i("<<ManualEmailSettingActivity.RUN>>", "Stop conn thread");
					if (connectionThread.isAlive()) {
						connectionThread.interrupt();
					}
					
					Log.i("<<TimeoutCountDownRunner>>", "Time to stop progrees bar");
					handler.sendEmptyMessage(TIMEOUT);
					emailProgress.dismiss();
					break;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Catching InterruptedException clears the flag, so it is set again here;
						// without this, the loop would keep polling after run() interrupts the
						// timer.
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Returning false leaves every key event to the default handling.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Log.d("<<ManualEmailsetting>>", "Account.connectionError = " + Account.connectionError);
		switch (id) {
		case CONNECTION_ERROR_DIALOG:
			Log.d("<<ManualEmailsetting>>", "Account.connectionError = " + Account.connectionError);
			errorMessage = msg;
			dialog = createErrorDialog();
			break;
		case CONNECTION_TIMEOUT_DIALOG:
			
			// Timeout dialog always shows this fixed text.
			errorMessage = "Cannot connect to server. (Unable to connect.)";
			dialog = createErrorDialog();
			break;
			
		default:
			dialog = null;
		}
		return dialog;
	}
	/**
	 * The empty listener still lets the neutral button close the dialog, since AlertDialog buttons
	 * dismiss it by default.
	 */
	private Dialog createErrorDialog() {
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Connetion")
				.setMessage(errorMessage)
				.setNeutralButton(R.string.close,
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						}).create();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	private static String[] splitEmail(String email) {
		String[] retParts = new String[2];
		String[] emailParts = email.split("@");
		retParts[0] = emailParts.length > 0 ? emailParts[0] : "";
		retParts[1] = emailParts.length > 1 ? emailParts[1] : "";
		return retParts;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MotoSpeak", " In Manual Activity requestCode= " + requestCode);
		// Request code 0 saves the edited account via EmailDAO and closes, whatever the result
		// code.
		if (requestCode == 0) {
			Log.d("MotoSpeak", " In Manual Activity -> onActivityResult -> from ACTION_EDIT");
			EmailDAO emailDAO = new EmailDAO();
			emailDAO.executeQuery(EmailDAO.UPDATE, this, emailAccount);
			this.finish();
		} else if (resultCode == Activity.RESULT_OK) {
			// An accepted edit resets the connection count, marks the account read, updates it and
			// closes. An accepted new account continues to AccountSetupOutgoing, and this screen
			// finishes.
			if (Intent.ACTION_EDIT.equals(getIntent().getAction())) {
				Log.d("MotoSpeak", " In Manual Activity -> onActivityResult -> from ACTION_EDIT");
				emailAccount.setConnectionCount(0);
				emailAccount.setRead(true);
				EmailDAO emailDAO = new EmailDAO();
				emailDAO.executeQuery(EmailDAO.UPDATE, this, emailAccount);
				this.finish();
			}else{
			Log.d("MotoSpeak", " In Manual Activity -> onActivityResult -> ");
			Intent outgoing = new Intent(this, AccountSetupOutgoing.class);
			outgoing.putExtra("account",emailAccount);
			startActivityForResult(outgoing, ACTIVITY_REQUEST_CODE);
			this.finish();
			}
		}
	}

}
