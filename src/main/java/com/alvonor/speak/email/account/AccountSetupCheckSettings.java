/*
 * Tests an account's servers on a worker thread while showing progress, and answers RESULT_OK only
 * when every requested check connects. Callers start it through actionCheckSettings with the
 * account and two flags. run checks the incoming server first, then the outgoing one only if the
 * first passed, and posts status texts to the UI thread. It ends by finishing with RESULT_OK or by
 * showing an error dialog whose wording depends on Account.connectionError. Cancel sets a volatile
 * flag that the worker and the UI callback both read.
 */
package com.alvonor.speak.email.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvonor.speak.R;
import com.alvonor.speak.email.ImapClient;
import com.alvonor.speak.email.SMTPClient;
import com.alvonor.speak.model.EmailAccount;

import torravik.ly.email.Account;

/**
 * Checks the incoming and/or outgoing server of an account and answers RESULT_OK when they accept
 * its login.
 */
public class AccountSetupCheckSettings extends Activity implements View.OnClickListener, Runnable {

	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_CHECK_INCOMING = "checkIncoming";
	private static final String EXTRA_CHECK_OUTGOING = "checkOutgoing";
	/**
	 * The request code the caller receives back in onActivityResult.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 2;

	private TextView mMessageView;
	private ProgressBar mProgressBar;
	private EmailAccount mAccount;
	/**
	 * Written on the UI thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean mCanceled;

	public static void actionCheckSettings(Activity fromActivity, EmailAccount account, boolean checkIncoming,
			boolean checkOutgoing) {
		Intent i = new Intent(fromActivity, AccountSetupCheckSettings.class);
		// Works because EmailAccount is Serializable; onCreate reads it back with
		// getSerializableExtra.
		i.putExtra(EXTRA_ACCOUNT, account);
		i.putExtra(EXTRA_CHECK_INCOMING, checkIncoming);
		i.putExtra(EXTRA_CHECK_OUTGOING, checkOutgoing);
		fromActivity.startActivityForResult(i, REQUEST_CHECK_SETTINGS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_setup_check_settings);
		setTitle(R.string.account_setup_check_settings_title);
		mMessageView = (TextView) findViewById(R.id.message);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		findViewById(R.id.cancel).setOnClickListener(this);
		mAccount = (EmailAccount) getIntent().getSerializableExtra(EXTRA_ACCOUNT);
		// The network checks run on this new thread, off the UI thread.
		new Thread(this).start();
	}

	public void run() {
		// Starts as CONNECTED, so with neither flag set the screen succeeds at once.
		String result = ImapClient.CONNECTED;
		if (getIntent().getBooleanExtra(EXTRA_CHECK_INCOMING, false)) {
			showMessage(R.string.account_setup_check_settings_check_incoming_msg);
			result = new ImapClient().checkConnection(mAccount);
		}
		// Skips the outgoing check after an incoming failure or a cancel, so the first error is
		// the one shown.
		if (ImapClient.CONNECTED.equals(result) && !mCanceled
				&& getIntent().getBooleanExtra(EXTRA_CHECK_OUTGOING, false)) {
			showMessage(R.string.account_setup_check_settings_check_outgoing_msg);
			result = new SMTPClient(mAccount).checkConnection();
		}
		final String error = result;
		// Reads the title checkFailed stored, to choose between the authentication and the
		// connection wording.
		final boolean authentication = ImapClient.AUTHENTICATION_FAILED.equals(Account.connectionError);
		runOnUiThread(new Runnable() {
			public void run() {
				// Drops the result when the user cancelled or the activity is closing, since no
				// dialog should appear then.
				if (mCanceled || isFinishing()) {
					return;
				}
				if (ImapClient.CONNECTED.equals(error)) {
					mMessageView.setText(R.string.account_setup_check_settings_finishing_msg);
					// The result is set before finish, so the caller receives RESULT_OK.
					setResult(RESULT_OK);
					finish();
				} else {
					showErrorDialog(authentication, error);
				}
			}
		});
	}

	private void showMessage(final int resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				mMessageView.setText(resId);
			}
		});
	}

	private void showErrorDialog(boolean authentication, String error) {
		// Hides the spinner because no work remains.
		mProgressBar.setVisibility(View.INVISIBLE);
		int format = authentication ? R.string.account_setup_failed_dlg_auth_message_fmt
				: R.string.account_setup_failed_dlg_conn_message_fmt;
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.account_setup_failed_dlg_title)
				.setMessage(getString(format, error))
				.setCancelable(false)
				.setPositiveButton(R.string.account_setup_failed_dlg_edit_details_action,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Finishing without setting a result gives the caller
								// RESULT_CANCELED, so the user can edit the details.
								finish();
							}
						}).show();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			// Does not stop a check already running. The flag makes the worker skip the outgoing
			// check and the UI callback ignore the result.
			mCanceled = true;
			mMessageView.setText(R.string.account_setup_check_settings_canceling_msg);
			finish();
		}
	}
}
