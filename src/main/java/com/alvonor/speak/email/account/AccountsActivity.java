/*
 * Shows the stored email accounts in a list and lets the user add, edit or delete one and turn
 * reading on or off per account. Adding goes through a dialog whose OK button calls setAccount,
 * which fills the static Account fields and then either opens the AccountType screen or starts
 * this activity as a Runnable on a worker thread to test the IMAP connection. The worker reports
 * back through handler: message 11 refreshes the list, and any other message reopens the add
 * dialog titled with Account.connectionError. The list rows, check boxes and delete dialog all
 * work by index into the static EmailOperation.emailAccountList, and a delete removes the same
 * index from ReadEmails.mailReceiverList.
 */
package com.alvonor.speak.email.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.email.service.EmailOperation;
import com.android.email.service.ReadEmails;
import com.alvonor.speak.AccountType;
import com.alvonor.speak.R;
import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.email.ImapClient;
import com.alvonor.speak.model.EmailAccount;

import torravik.ly.Settings;
import torravik.ly.email.Account;

import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own listener for the add button, list clicks and check boxes, and as the Runnable
 * that the connection check thread runs.
 */
public class AccountsActivity extends ListActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, Runnable,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Bundle key for saving and restoring selectedContextAccount across recreation.
	 */
	private static String SELECTED_CONTEXT_ACCOUNT = "selectedContextAccount";

	private EmailAccount emailAccount = null;
	private ListView listView;
	private EmailOperation email;
	/**
	 * Index of the account last chosen from the context menu; edit and the delete dialog's OK
	 * button both read it after the menu call has returned.
	 */
	private int position;
	private AccountsAdapter mAdapter;
	private EmailAccount selectedContextAccount;
	private Button addBtn;
	/**
	 * Holds the connection check result or the already-exists text; run compares it with
	 * ImapClient.CONNECTED.
	 */
	private String msg;
	/**
	 * onSaveInstanceState always stores true under this key, and onCreate reads it into
	 * stopDialog, so after any recreation the handler drops the next failure message.
	 */
	private String DIALOG = "dialog";
	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to the dialog it builds.
	 */
	private static final int DIALOG_REMOVE_ACCOUNT = 1;
	private static final int DIALOG_ADD_ACCOUNT = 2;
	private static final int DIALOG_NOTE = 5;

	private static final int DIALOG_EMAIL_ENTRY_ERROR = 8;
	private static final int DIALOG_EMAIL_ALREADY_EXISTS = 9;
	private EditText emailIdText;
	private EditText passwordText;
	/**
	 * Static, so it is shared by every instance of this activity; each call to
	 * createAddAccountDialog replaces it, and the Cancel button dismisses whatever it holds.
	 */
	private static AlertDialog emailDialog;

	/**
	 * Shown by setAccount while the worker thread checks the connection; closed at the end of run,
	 * or in onSaveInstanceState.
	 */
	private static ProgressDialog emailProgress;
	/**
	 * When true, the handler skips one failure dialog and then clears the flag, so later failures
	 * are shown.
	 */
	private boolean stopDialog = false;
	private boolean isAuthenticationRunning = false;

	private String dialogTitle;
	private AlertDialog emailDialog1;

	/**
	 * Built while the activity is constructed, so it handles messages on that thread and may touch
	 * dialogs; run posts 11 after a successful add and 12 after a failure, and every what other
	 * than 11 takes the failure branch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 11) {
				refresh();
			} else if (!msg.equals("connected")) {
				Log.d("MotoSpeak", " stop Dialog = " + stopDialog);
				if (stopDialog) {
					stopDialog = false;
				} else {

					try {
						Log.d("MotoSpeak", " In show dialog");
						dialogTitle = Account.connectionError;
						showDialog(DIALOG_EMAIL_ENTRY_ERROR);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public void onCreate(Bundle icicle) {

		// Window features must be requested before the content view is set, so this comes first.
		requestWindowFeature(-4);
		super.onCreate(icicle);
		Log.d("MotoSpeak", "In OnCreate()");

		if (icicle != null && icicle.containsKey(DIALOG)) {
			stopDialog = icicle.getBoolean(DIALOG);
		}

		setContentView(R.layout.accounts);

		addBtn = (Button) findViewById(R.id.btn_add_account);

		addBtn.setOnClickListener(this);

		listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setItemsCanFocus(true);
		listView.setEmptyView(findViewById(R.id.empty));
		registerForContextMenu(listView);

		// The adapter wraps the shared static list itself, so later changes to that list show once
		// the list view redraws or refresh builds a new adapter.
		getListView().removeAllViewsInLayout();
		List<EmailAccount> accountList = EmailOperation.emailAccountList;
		mAdapter = new AccountsAdapter(accountList);
		getListView().setAdapter(mAdapter);
		getListView().setItemsCanFocus(true);

		// Restoring the selected account lets a delete dialog rebuilt after recreation still
		// format its message with that account's name.
		if (icicle != null
				&& icicle.containsKey(AccountsActivity.SELECTED_CONTEXT_ACCOUNT))
			selectedContextAccount = (EmailAccount) icicle
					.getSerializable(AccountsActivity.SELECTED_CONTEXT_ACCOUNT);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterForContextMenu(listView);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		selectedContextAccount = (EmailAccount) parent
				.getItemAtPosition(position);

		showMessage(position);

	}

	/**
	 * Records the long-pressed account and returns true to mark the event handled.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		selectedContextAccount = (EmailAccount) parent
				.getItemAtPosition(position);
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// the checkbox id holds the account's index in the account list
		int id = buttonView.getId();
		Log.d("MotoSpeak", "id = " + id);

		EmailAccount emailAccount = EmailOperation.emailAccountList
				.get(id);
		// The read flag is stored on the shared account object first, then listening for the same
		// index is stopped or restarted to match.
		emailAccount.setRead(isChecked);

		ReadEmails re = new ReadEmails();
		if (!isChecked) {
			Log.d("MotoSpeak",
					" AccontActivity  onCheckedChanged=stop  position of selceted account = "
							+ id);
			re.stopListening(id);
		} else {
			Log.d("MotoSpeak",
					"<<AccontActivity : onCheckedChanged= restart>> position of selceted account = "
							+ id);
			re.restartListening(id);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		selectedContextAccount = (EmailAccount) l.getAdapter()
				.getItem(position);

		showMessage(position);

	}

	/**
	 * Opens the settings screen for one account, passing its list index under a key taken from the
	 * position string resource.
	 */
	private void showMessage(int position) {
		Intent i = new Intent(this, AccountSettings.class);
		i.putExtra(getResources().getString(R.string.position), position);
		startActivity(i);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Kept in a field because the delete dialog's OK handler runs later and needs this index
		// to remove the right entries.
		position = menuInfo.position;

		selectedContextAccount = (EmailAccount) getListView()
				.getItemAtPosition(position);
		EmailAccount emailAccount = (EmailAccount) getListView()
				.getItemAtPosition(position);
		switch (item.getItemId()) {
		case R.id.edit_account:
			onEditAccount(emailAccount);
			break;
		case R.id.delete_account:
			onDeleteAccount(emailAccount);
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_new_account:
			Log.i("MotoSpeak", "In 'add_new_account seleted");
			onAddNewAccount();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Account.clear resets the static entry fields before the dialog opens; any exception from
	 * showDialog is only printed.
	 */
	private void onAddNewAccount() {
		try {
			Log.i("MotoSpeak", "In 'onAddNewAccount");
			Account.clear();
			showDialog(DIALOG_ADD_ACCOUNT);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The account argument is not read; the index saved by onContextItemSelected picks the screen
	 * to open.
	 */
	private void onEditAccount(EmailAccount account) {
		showMessage(position);
	}

	private void onDeleteAccount(EmailAccount account) {
		selectedContextAccount = account;
		// made anew, so its message names this account
		removeDialog(DIALOG_REMOVE_ACCOUNT);
		showDialog(DIALOG_REMOVE_ACCOUNT);
	}

	/**
	 * The platform calls this only the first time an id is shown, or after removeDialog, so titles
	 * set here belong to that first build and later showDialog calls reuse the cached dialog.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_REMOVE_ACCOUNT:
			dialog = createRemoveAccountDialog();
			break;
		case DIALOG_EMAIL_ENTRY_ERROR:
			// A failure ends the running check, so the flag is cleared before the error dialog is
			// built.
			isAuthenticationRunning = false;
			Log.d("MotoSpeak", "Connection ERROR DIALOG");
			dialogTitle = Account.connectionError;
			dialog = createAddAccountDialog();
			break;
		case DIALOG_NOTE:
			// Both buttons clear Account.note so the same note is not shown again.
			if (id == DIALOG_NOTE && Account.note != null
					&& !Account.note.equals("")) {
				dialog = (new AlertDialog.Builder(AccountsActivity.this))
						.setMessage(Account.note)
						.setPositiveButton(getString(R.string.okay_action),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Account.note = "";
									}
								})
						.setNegativeButton(getString(R.string.cancel_action),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Account.note = "";
									}
								}).create();
				break;
			}
			// without a note, falls through to the add account dialog
		case DIALOG_ADD_ACCOUNT:
			dialogTitle = getResources().getString(
					R.string.alert_dialog_connection_title);
			dialog = createAddAccountDialog();
			break;
		case DIALOG_EMAIL_ALREADY_EXISTS:
			dialogTitle = getResources().getString(
					R.string.alert_dialog_email_already_exists);
			dialog = createAddAccountDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;

		}
		return dialog;
	}

	/**
	 * Clears Account, inflates a new entry view and builds a three-button dialog: the neutral
	 * button opens AccountType for result code 1, OK calls setAccount once both fields have text,
	 * and Cancel closes the dialog. The emailIdText and passwordText fields are pointed at this
	 * view, and setAccount reads them.
	 */
	private Dialog createAddAccountDialog() {

		Account.clear();

		Log.d("MotoSpeak", "add Account Dialog");
		Log.d("MotoSpeak", "Title =" + dialogTitle);

		final View emailEntryView = LayoutInflater.from(this).inflate(
				R.layout.addaccountdialog, null);
		emailIdText = (EditText) emailEntryView.findViewById(R.id.emailId_edit);
		passwordText = (EditText) emailEntryView
				.findViewById(R.id.password_edit);

		emailDialog = new AlertDialog.Builder(this)
				.setTitle(dialogTitle)
				.setView(emailEntryView)
				.setNeutralButton(R.string.alert_email_dialog_manual,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d("MotoSpeak", "On manual button click");
								Intent intent = new Intent(
										AccountsActivity.this,
										AccountType.class);
								startActivityForResult(intent, 1);

							}
						})
				.setPositiveButton(R.string.alert_email_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d("MotoSpeak", "On OK button click");

								// Looked up again from this dialog's own view, so setAccount reads
								// this dialog's text even if another build has reassigned the
								// fields.
								emailIdText = (EditText) emailEntryView
										.findViewById(R.id.emailId_edit);
								passwordText = (EditText) emailEntryView
										.findViewById(R.id.password_edit);
								String emailId = emailIdText.getText()
										.toString();
								String password = passwordText.getText()
										.toString();

								// With either field empty no account is made; AlertDialog buttons
								// dismiss by default, so the dialog still closes.
								if (emailId.equals("") || password.equals("")) {
									Log.d("MotoSpeak", "On fileds empty");

								} else {
									setAccount();
								}
							}
						})
				.setNegativeButton(R.string.alert_email_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Log.d("MotoSpeak", "On CANCEL button click");
								if (emailDialog != null
										&& emailDialog.isShowing()) {
									emailDialog.dismiss();
								}
							}
						}).create();
		return emailDialog;
	}

	/**
	 * The message is formatted with selectedContextAccount's name when the dialog is built, so
	 * that field must be set first; onDeleteAccount sets it and removes any older dialog before
	 * showing this one.
	 */
	private Dialog createRemoveAccountDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.account_delete_dialog_title)
				.setMessage(
						getString(R.string.account_delete_dlg_instructions_fmt,
								selectedContextAccount.getAccountName()))
				.setPositiveButton(R.string.okay_action,
						new DialogInterface.OnClickListener() {
							private ReadEmails rEmails;

							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Deletes the account row by email id, then stops listening at the
								// saved index before either list is changed, so the index still
								// refers to this account; the same index is then removed from both
								// lists and refresh runs, which closes the activity if no account
								// remains.
								dismissDialog(DIALOG_REMOVE_ACCOUNT);

								DBAdapter db = null;
								try {

									db = new DBAdapter(AccountsActivity.this);
									db.open();

									boolean dbcreate = db.deleteEmailAccount(selectedContextAccount
											.getEmailId());
									Log.i("MotoSpeak", " account deleted "
											+ dbcreate);

									rEmails = new ReadEmails();
									rEmails.stopListening(position);
									ReadEmails.mailReceiverList.remove(position);
									EmailOperation.emailAccountList
											.remove(position);
									refresh();

								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									// Closing is wrapped on its own, so a failure there, including
									// when db was never created, is only printed.
									try {
										db.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

						})
				.setNegativeButton(R.string.cancel_action,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									dismissDialog(DIALOG_REMOVE_ACCOUNT);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						}).create();
	}

	/**
	 * Besides the selected account, every save writes true under DIALOG, closes the progress
	 * dialog and clears isAuthenticationRunning.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedContextAccount != null)
			outState.putSerializable(SELECTED_CONTEXT_ACCOUNT,
					selectedContextAccount);
		if (emailProgress != null && emailProgress.isShowing())
			emailProgress.dismiss();

		Log.i("AccountActivity", "In dialog save");
		outState.putBoolean(DIALOG, true);
		Log.i("AccountActivity", "After dialog save");
		isAuthenticationRunning = false;

		if (emailDialog1 != null) {
			Log.i("SettingsActivity", "In dialog save");
			outState.putBoolean(DIALOG, true);
			Log.i("SettingsActivity", "After dialog save");
		}
	}

	public void onResume() {
		super.onResume();
		// Refreshing on each resume shows changes made in the settings screen or by the add flow
		// while this screen was hidden.
		refresh();

	}

	public void onPause() {
		super.onPause();

	}

	/**
	 * Builds a new adapter over the shared list; with no accounts left the activity finishes
	 * instead of showing an empty list.
	 */
	private void refresh() {
		Log.d(" <<AccountsActivity>> ", "In the Refresh ");
		List<EmailAccount> accountList = EmailOperation.emailAccountList;
		mAdapter = new AccountsAdapter(accountList);
		getListView().removeAllViewsInLayout();

		if (EmailOperation.emailAccountList.size() > 0) {
			getListView().setAdapter(mAdapter);
		} else {
			finish();
		}

		int index = 0;
		Iterator<EmailAccount> it = EmailOperation.emailAccountList.iterator();
		while (it.hasNext()) {
			EmailAccount email = it.next();
			email.getConnectionCount();
			index++;
		}

	}

	/**
	 * Only the add button is handled; any other view is ignored.
	 */
	public void onClick(View v) {
		if (v.equals(addBtn)) {
			Account.clear();
			try {
				showDialog(DIALOG_ADD_ACCOUNT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.accounts_option, menu);
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.accounts_context_menu_title);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.accounts_context, menu);
	}

	/**
	 * Copies the entered text into Account and treats it as an address only if it contains both
	 * '@' and '.': for example "ab.c" goes straight to the AccountType screen. A known address
	 * shows the already-exists dialog; when Account.setHost returns true the AccountType screen
	 * opens and this activity finishes; otherwise any note is toasted and the connection check
	 * starts on a new thread behind a progress dialog.
	 */
	protected void setAccount() {
		Account.clear();
		Account.emailId = emailIdText.getText().toString();
		Account.password = passwordText.getText().toString();

		if (Account.emailId.contains("@") && Account.emailId.contains(".")) {
			emailAccount = new EmailAccount();
			emailAccount = emailAccount.saveSettings();
			email = new EmailOperation();
			if (email.hasEmailAccountSet(emailAccount)) {

				msg = getResources().getString(R.string.email_account_already_exists);
				try {
					showDialog(DIALOG_EMAIL_ALREADY_EXISTS);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				if (Account.setHost(AccountsActivity.this)) {

					Intent intent = new Intent(AccountsActivity.this,
							AccountType.class);
					Account.emailId = emailIdText.getText().toString();
					Account.password = passwordText.getText().toString();

					startActivityForResult(intent, 1);
					finish();
				} else {
					if (Account.note != null && !Account.note.equals("")) {
						Toast.makeText(this, Account.note, Toast.LENGTH_LONG)
								.show();
					}

					try {
						emailProgress = ProgressDialog
								.show(AccountsActivity.this,
										"",
										getResources().getString(
												R.string.authentication),
										true);
						Thread t = new Thread(AccountsActivity.this);
						t.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Intent intent = new Intent(AccountsActivity.this, AccountType.class);
			startActivityForResult(intent, 1);
			finish();
		}
	}

	/**
	 * Runs on the worker thread started by setAccount. It builds the account from the Account
	 * fields, rejects a duplicate, otherwise asks ImapClient.checkConnection for a status string;
	 * an exception puts its message into msg, and since a null message never equals CONNECTED it
	 * also counts as a failure.
	 */
	@Override
	public void run() {
		try {
			emailAccount = new EmailAccount();
			emailAccount = emailAccount.saveSettings();

			email = new EmailOperation();

			if (email.hasEmailAccountSet(emailAccount)) {
				msg = getResources().getString(R.string.email_account_already_exists);
			} else {
				isAuthenticationRunning = true;
				msg = "";
				ImapClient imapClient = new ImapClient();
				msg = imapClient.checkConnection(emailAccount);
				Log.i("<<AccountsActivity>> MSg= ", msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = e.getMessage();
		}

		if (!ImapClient.CONNECTED.equals(msg)) {
			Log.d("MotoSpeak", "Connection failed");
			boolean msgPlaced = handler.sendEmptyMessage(12);
			Log.d("<<AccountsActivity>> ", "msgPlaced= " + msgPlaced);
		} else {
			Log.d("MotoSpeak", "Connection successful");
			// On success the email account setting is saved as "1", the account is added to the
			// shared list and to the database, listening starts and message 11 triggers a refresh.
			Settings.singleton(AccountsActivity.this).saveSetting(
					getResources().getString(R.string.emailAccount), "1");

			email = new EmailOperation();
			email.addNewAccount();

			DBAdapter db = new DBAdapter(AccountsActivity.this);
			db.open();

			boolean dbcreate = db.insertEmailAccount(emailAccount);
			Log.i("MotoSpeak", " account added " + dbcreate);

			db.close();
			Log.d("MotoSpeak", "Email Added");
			ReadEmails readEmails = new ReadEmails();
			// Takes the last list entry as the new account, so this relies on addNewAccount
			// appending to the end.
			int size = EmailOperation.emailAccountList.size();
			readEmails.startListening(EmailOperation.emailAccountList
					.get(size - 1));
			Log.d("MotoSpeak", "email listner started");
			handler.sendEmptyMessage(11);
		}
		try {
			// Closed in both outcomes so the progress dialog never stays up after the check.
			if (emailProgress != null && emailProgress.isShowing())
				emailProgress.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one row per account in the shared list, with a truncated email text, a connection
	 * error marker and a read check box whose id is the account's list index.
	 */
	class AccountsAdapter extends ArrayAdapter<EmailAccount> {

		public AccountsAdapter(List<EmailAccount> accounts) {
			super(AccountsActivity.this, 0, accounts);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			EmailAccount emailAccount = getItem(position);

			View view = convertView;

			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.accounts_item,
						null, false);
			}

			// A reused row already has a holder; its box is kept because the box carries the index
			// set for its last account.
			AccountViewHolder tag = (AccountViewHolder) view.getTag();
			AccountViewHolder holder = new AccountViewHolder();

			holder.email = (TextView) view.findViewById(R.id.email);
			// a reused row's box carries the id of the account it showed, so it is taken from its holder
			holder.readCheck = tag != null ? tag.readCheck : (CheckBox) view.findViewById(R.id.read_check);

			// If the row layout has no read_check view, a small box is made here so the code below
			// always has one to set.
			if (holder.readCheck == null) {
				holder.readCheck = new CheckBox(AccountsActivity.this);
				holder.readCheck.setHeight(10);
				holder.readCheck.setWidth(10);
			}

			view.setTag(holder);

			// A connection count of two or more marks the email text with an error; lower counts
			// clear it.
			if (emailAccount.getConnectionCount() >= 2) {
				Log.d("MotoSpeak", "Set Error ");
				holder.email.setError("Not connected");
			} else {
				holder.email.setError(null);
			}

			int size;
			if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				size = 14;
			} else {

				size = 35;
			}
			if (emailAccount.getEmailId().length() < size) {
				holder.email.setText(emailAccount.getEmailId());
				Log.d("MotoSpeak", " emailAccount.getEmailId() = "
						+ emailAccount.getEmailId());
			} else {

				String email = emailAccount.getEmailId().substring(0, size);
				Log.d("MotoSpeak", " email = " + email);
				email = email + "...";
				holder.email.setText(email);
			}
			// the box's old listener must not see its new account's state as a click
			holder.readCheck.setOnCheckedChangeListener(null);
			holder.readCheck.setChecked(emailAccount.isRead());
			// onCheckedChanged uses this id as the index into the shared list; indexOf matches by
			// equals, so of two equal accounts both boxes get the first one's index.
			holder.readCheck.setId(EmailOperation.emailAccountList
					.indexOf(emailAccount));
			holder.readCheck.setOnCheckedChangeListener(AccountsActivity.this);

			// The email line is hidden when it matches the account name and shown otherwise.
			if (emailAccount.getEmailId().equals(emailAccount.getAccountName())) {
				holder.email.setVisibility(View.GONE);
			} else {
				holder.email.setVisibility(View.VISIBLE);
			}

			view.setTag(holder);

			return view;

		}

		/**
		 * Judges orientation by comparing display width with height; a square display counts as
		 * landscape.
		 */
		public int getScreenOrientation() {
			Display display = getWindowManager().getDefaultDisplay();
			int orientation;
			if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			return orientation;
		}

		/**
		 * Caches a row's text view and check box in the row's tag.
		 */
		class AccountViewHolder {
			public TextView email;
			public CheckBox readCheck;
		}
	}
}
