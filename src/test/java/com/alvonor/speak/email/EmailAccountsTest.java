/*
 * Exercises the email-account screens against local GreenMail servers and plain sockets, starting
 * from AccountsActivity over stored accounts. Accounts are added by address, where the provider is
 * looked up and the login checked, or by hand, moving through AccountType,
 * ManualEmailSettingActivity, AccountSetupCheckSettings and AccountSetupOutgoing. Other tests
 * cover login failures, buttons left disabled on empty fields, the read checkbox and delete menu,
 * rows refilled after scrolling, and per-account settings written to the database row. Helpers
 * store an account and open the screen, fill the add dialog, tap preferences by their adapter
 * position, and wait for a dialog by title while the main looper is advanced. Every test starts
 * from TestHost.setUp's reset, and the server field is stopped afterwards.
 */
package com.alvonor.speak.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.ContextMenu;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonor.speak.AccountType;
import com.alvonor.speak.ManualEmailSettingActivity;
import com.alvonor.speak.R;
import com.alvonor.speak.TestHost;
import com.alvonor.speak.email.account.AccountSettings;
import com.alvonor.speak.email.account.AccountSetupCheckSettings;
import com.alvonor.speak.email.account.AccountSetupOutgoing;
import com.alvonor.speak.email.account.AccountsActivity;
import com.alvonor.speak.model.EmailAccount;
import com.android.email.service.ReadEmails;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import torravik.ly.email.Account;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** J7: email accounts, from the accounts screen the Preferences' email settings open. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountsTest {

	/** An address at a domain that neither providers.xml nor the mail-settings server knows. */
	private static final String MANUAL = "driver@manual.test";

	/**
	 * Assigned only by tests that need a mail server; the others leave it null, which is why
	 * tearDown checks it.
	 */
	private GreenMail server;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	@After
	public void tearDown() {
		// A server left running would keep its ports, including the fixed 993, bound for the next
		// test.
		if (server != null) {
			server.stop();
		}
	}

	/** The screen opens only once an account exists: "first@example.com", or the one given. */
	private static ActivityController<AccountsActivity> accountsScreen(EmailAccount account) {
		if (account == null) {
			// The default account; a caller-given account is stored as it is, with its own address
			// and name.
			account = Mail.account("imap", 1, 1);
			account.setEmailId("first@example.com");
			account.setAccountName("first");
		}
		// The screen is built from stored rows, so the account must be stored before the activity
		// is set up.
		Mail.stored(account);
		// setup() runs create, start and resume, so the list already shows the rows stored above.
		return Robolectric.buildActivity(AccountsActivity.class).setup();
	}

	private static AlertDialog addByAddress(AccountsActivity screen, String address, String password) {
		// The add button opens the address dialog, which ShadowDialog.getLatestDialog returns as
		// the last dialog shown.
		screen.findViewById(R.id.btn_add_account).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.emailId_edit)).setText(address);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		// The positive button starts the lookup and login check; the dialog is returned so callers
		// can test whether it closed.
		Mail.press(dialog, AlertDialog.BUTTON_POSITIVE);
		return dialog;
	}

	private static Preference tap(PreferenceActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		// The screen's click handler takes an adapter position, not a key, so the position is
		// found by comparing each root-adapter item with the preference by identity.
		int at = 0;
		while (settings.getPreferenceScreen().getRootAdapter().getItem(at) != preference) {
			at++;
		}
		// Called directly, as a tap on that row would call it, so the preference's own click
		// behaviour runs, such as opening its dialog or starting an activity.
		settings.getPreferenceScreen().onItemClick(settings.getListView(), null, at, 0);
		return preference;
	}

	private static AlertDialog awaitDialog(String title) throws InterruptedException {
		TestHost.await(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it is excluded explicitly; only a showing
			// alert with exactly this title ends the wait, within 20 seconds.
			return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) latest).getTitle()));
		}, 20000);
		// Read again after the wait, since the dialog matched inside the lambda is not kept.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> listed(AccountsActivity screen) {
		ListView list = screen.getListView();
		List<String> shown = new ArrayList<String>();
		// Each row view is built fresh from the adapter with no view to reuse, so the text comes
		// from the adapter's data rather than from what is on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.email)).getText().toString());
		}
		return shown;
	}

	/** greenmail.test is not in providers.xml: the mail-settings server names IMAP on 127.0.0.1 (port 993 then). */
	private void imapOn993() {
		// A fixed port, because the settings found for greenmail.test name 993 rather than a port
		// the test chooses.
		server = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
		server.start();
		// The login the add-by-address check has to pass.
		server.setUser(Mail.ADDRESS, Mail.PASSWORD);
	}

	@Test
	public void addingByAddressFindsTheProviderChecksTheLoginStoresAndListsTheAccount() throws Exception {
		imapOn993();
		AccountsActivity screen = accountsScreen(null).get();

		addByAddress(screen, Mail.ADDRESS, Mail.PASSWORD);
		// The check finishes off the main thread; two rows means the default account plus the new
		// one.
		TestHost.await(() -> Mail.rows().size() == 2, 20000);
		// The list refreshes apart from the store, so it is awaited on its own.
		TestHost.await(() -> screen.getListView().getAdapter().getCount() == 2, 5000);

		assertEquals("[first@example...., driver@greenma...]", listed(screen).toString());
		EmailAccount stored = Mail.rows().get(1);
		assertEquals(Mail.ADDRESS, stored.getEmailId());
		assertEquals("imap", stored.getStore());
		// 993 comes from the looked-up settings, the same port the server was started on.
		assertEquals(993, stored.getPort());
		assertTrue(stored.isRead());
	}

	/** popssl.test: POP3 over SSL, from the mail-settings server. */
	@Test
	public void aPopAccountOverSslIsCheckedOnTheSslPort() throws Exception {
		AccountsActivity screen = accountsScreen(null).get();
		// A plain socket on 995, the POP3 SSL port, accepting one connection.
		try (ServerSocket pop3s = new ServerSocket(995, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept() gives up after 10 seconds if the check never connects, so the test fails
			// instead of hanging.
			pop3s.setSoTimeout(10000);
			addByAddress(screen, "driver@popssl.test", Mail.PASSWORD);
			// Accepting proves the check dialled 995; closing at once with no handshake makes the
			// check fail.
			pop3s.accept().close();
		}
		// The failure is reported by a dialog with this title.
		awaitDialog("Connection failed");
	}

	@Test
	public void theManualPathChecksIncomingThenOutgoingThenStoresAndListsTheAccount() throws Exception {
		// Mail.server chooses both ports, so the test reads them back from the server instead of
		// assuming values.
		server = Mail.server(ServerSetup.PROTOCOL_IMAP, ServerSetup.PROTOCOL_SMTP);
		server.setUser(MANUAL, Mail.PASSWORD);
		ActivityController<AccountsActivity> accounts = accountsScreen(null);
		AccountsActivity screen = accounts.get();
		screen.findViewById(R.id.btn_add_account).performClick();
		// The neutral button leads to the manual path instead of the address lookup.
		Mail.press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
		AccountType type = Mail.next(screen, AccountType.class);
		// The IMAP choice; the screen that follows asks for an IMAP server and port.
		type.findViewById(R.id.imap_button).performClick();

		ManualEmailSettingActivity incoming = Mail.next(type, ManualEmailSettingActivity.class);
		((EditText) incoming.findViewById(R.id.emailId_edit)).setText(MANUAL);
		((EditText) incoming.findViewById(R.id.password_edit)).setText(Mail.PASSWORD);
		((EditText) incoming.findViewById(R.id.imap_server_edit)).setText("127.0.0.1");
		((EditText) incoming.findViewById(R.id.port_edit)).setText(String.valueOf(server.getImap().getPort()));
		incoming.findViewById(R.id.done_button).performClick();
		// The incoming settings are checked against the GreenMail IMAP port before the outgoing
		// screen can follow.
		Mail.answer(Mail.next(incoming, AccountSetupCheckSettings.class), incoming);

		AccountSetupOutgoing outgoing = Mail.next(incoming, AccountSetupOutgoing.class);
		((EditText) outgoing.findViewById(R.id.account_server)).setText("127.0.0.1");
		((EditText) outgoing.findViewById(R.id.account_port)).setText(String.valueOf(server.getSmtp().getPort()));
		outgoing.findViewById(R.id.next).performClick();
		// The outgoing check runs against the GreenMail SMTP port; the account is stored only
		// after it passes.
		Mail.answer(Mail.next(outgoing, AccountSetupCheckSettings.class), outgoing);

		assertTrue(outgoing.isFinishing());
		// Index 1, because row 0 is the default account accountsScreen stored first.
		EmailAccount stored = Mail.rows().get(1);
		assertEquals(MANUAL, stored.getEmailId());
		assertEquals(server.getImap().getPort(), stored.getPort());
		assertEquals(server.getSmtp().getPort(), stored.getSmtpPort());
		// The list is refilled on resume, so a pause and resume makes the new row appear.
		accounts.pause().resume();
		assertEquals("[first@example...., driver@manual....]", listed(screen).toString());
		// the settings found by hand went to the mail-settings server, which now has them for the domain
		Account.clear();
		// Account's static fields were cleared just above, so the SMTP port for another address at
		// manual.test can only come from the settings saved for that domain; the test expects
		// setHost to return false here.
		Account.emailId = "other@manual.test";
		assertFalse(Account.setHost(screen));
		assertEquals(server.getSmtp().getPort(), Account.smtpPort);
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
		imapOn993();
		AccountsActivity screen = accountsScreen(null).get();
		addByAddress(screen, Mail.ADDRESS, "wrong");
		// Nothing is stored on failure: only the default account's row remains.
		awaitDialog("Authentication failed");
		assertEquals(1, Mail.rows().size());

		// Set directly because this screen is opened without passing through AccountType.
		Account.accountType = 2; // IMAP, as chosen in AccountType
		// Opened on its own with no account extra, unlike the manual path above.
		ManualEmailSettingActivity incoming = Robolectric.buildActivity(ManualEmailSettingActivity.class).setup().get();
		((EditText) incoming.findViewById(R.id.emailId_edit)).setText(Mail.ADDRESS);
		((EditText) incoming.findViewById(R.id.password_edit)).setText("wrong");
		((EditText) incoming.findViewById(R.id.imap_server_edit)).setText("127.0.0.1");
		((EditText) incoming.findViewById(R.id.port_edit)).setText(String.valueOf(server.getImap().getPort()));
		incoming.findViewById(R.id.done_button).performClick();
		AccountSetupCheckSettings check = Mail.next(incoming, AccountSetupCheckSettings.class);
		// The manual check reports a wrong password under this title, with a message starting with
		// the incorrect-login text.
		AlertDialog failed = awaitDialog("Setup could not finish");
		assertTrue(shadowOf(failed).getMessage().toString().startsWith("Username or password incorrect."));
		Mail.press(failed, AlertDialog.BUTTON_POSITIVE);
		// After the failure is dismissed and the result handed back, the incoming screen stays
		// open, starts nothing and stores nothing.
		Mail.answer(check, incoming);
		assertFalse(incoming.isFinishing());
		assertNull(shadowOf(incoming).getNextStartedActivity());
		assertEquals(1, Mail.rows().size());
	}

	@Test
	public void emptyFieldsStartNoCheck() throws Exception {
		AccountsActivity screen = accountsScreen(null).get();
		// An empty password: the dialog closes without starting a check, so it stays the latest
		// dialog and no row is added.
		Dialog dialog = addByAddress(screen, Mail.ADDRESS, "");
		TestHost.await(() -> !dialog.isShowing(), 2000);
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertEquals(1, Mail.rows().size());

		ManualEmailSettingActivity incoming = Robolectric.buildActivity(ManualEmailSettingActivity.class).setup().get();
		((EditText) incoming.findViewById(R.id.emailId_edit)).setText(Mail.ADDRESS);
		((EditText) incoming.findViewById(R.id.imap_server_edit)).setText("127.0.0.1");
		// Done stays disabled while the password is empty.
		assertFalse(incoming.findViewById(R.id.done_button).isEnabled());
		((EditText) incoming.findViewById(R.id.port_edit)).setText("");
		((EditText) incoming.findViewById(R.id.password_edit)).setText(Mail.PASSWORD);
		// Now the password is set but the port is empty, and Done is still disabled, so each
		// required field blocks it.
		assertFalse(incoming.findViewById(R.id.done_button).isEnabled());

		// The outgoing screen reads its account from this extra; ports 1 and 1 are never dialled
		// here.
		Intent intent = new Intent().putExtra("account", Mail.account("imap", 1, 1));
		AccountSetupOutgoing outgoing = Robolectric.buildActivity(AccountSetupOutgoing.class, intent).setup().get();
		((EditText) outgoing.findViewById(R.id.account_server)).setText("");
		// An empty server field keeps Next disabled.
		assertFalse(outgoing.findViewById(R.id.next).isEnabled());
	}

	@Test
	public void readCheckboxStopsAndRestartsReadingAndDeleteRemovesTheAccount() throws Exception {
		// Stored before accountsScreen stores the default account, so driver is row 0 and the
		// default account row 1.
		EmailAccount driver = Mail.stored(Mail.account("imap", 1, 1));
		ActivityController<AccountsActivity> accounts = accountsScreen(null);
		new ReadEmails().addAllListeners();
		AccountsActivity screen = accounts.get();
		// the adapter ids each box with its account's index
		CheckBox read = (CheckBox) screen.getListView().getChildAt(0).findViewById(0);

		// Each click flips the account object's read flag: driver starts as read, so one click
		// clears the flag and a second sets it again.
		read.performClick();
		assertFalse(driver.isRead());
		read.performClick();
		assertTrue(driver.isRead());

		// Menu position 0 is driver's row, so the dialog names driver.
		AlertDialog dialog = deleteFromMenu(screen);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("driver"));
		// Confirming removes driver's row and its list entry, leaving the default account as the
		// only one.
		Mail.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("first@example.com", Mail.rows().get(0).getEmailId());
		assertEquals(1, Mail.rows().size());
		assertEquals(1, screen.getListView().getAdapter().getCount());
		// the next delete asks about its own account
		dialog = deleteFromMenu(screen);
		// After the delete the default account is at position 0, so the dialog names first.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("first"));
		// The negative button cancels; the row count stays at one.
		Mail.press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, Mail.rows().size());
	}

	private static AlertDialog deleteFromMenu(AccountsActivity screen) {
		// The overridden item reports position 0 as its menu info, as a long press on the first
		// row would.
		screen.onContextItemSelected(new RoboMenuItem(R.id.delete_account) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void rowsShownAfterScrollingShowAndToggleTheirOwnAccounts() {
		List<EmailAccount> accounts = new ArrayList<EmailAccount>();
		// Thirty rows fill more than the screen, so scrolling brings reused row views into sight;
		// every third account is read (0, 3, 6, ...), so a reused box keeps a stale state unless
		// it is filled again.
		for (int i = 0; i < 30; i++) {
			EmailAccount account = Mail.account("imap", 1, 1);
			account.setEmailId("reader" + i + "@example.com");
			account.setRead(i % 3 == 0);
			accounts.add(Mail.stored(account));
		}
		AccountsActivity screen = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		ListView list = screen.getListView();
		// rows scrolled in are the views of rows scrolled out, filled again
		list.scrollListBy(list.getHeight() / 2);
		// Two half-height scrolls move the first visible position past 0.
		list.scrollListBy(list.getHeight() / 2);
		// Lets the list finish laying out the scrolled rows before they are inspected.
		Mail.idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			EmailAccount account = accounts.get(list.getFirstVisiblePosition() + i);
			// the adapter ids each box with its account's index
			CheckBox read = (CheckBox) list.getChildAt(i).findViewById(list.getFirstVisiblePosition() + i);
			// The box is found by its absolute account index, and its state must match that
			// account, such as position 3 checked and 4 unchecked; the message names the account
			// on failure.
			assertEquals(account.getEmailId(), account.isRead(), read.isChecked());
			read.performClick();
			// The click must change this row's account, not the account that the reused view
			// showed before.
			assertEquals(account.getEmailId(), read.isChecked(), account.isRead());
		}
	}

	@Test
	public void accountSettingsChangeTheNameFrequencyAndIncomingPortInTheDatabaseRow() throws Exception {
		// IMAP only; the account's ports of 1 are replaced by this server's port on the incoming
		// screen below.
		server = Mail.server(ServerSetup.PROTOCOL_IMAP);
		AccountsActivity screen = accountsScreen(Mail.account("imap", 1, 1)).get();
		// A tap on row 0 opens AccountSettings for that account.
		screen.getListView().performItemClick(null, 0, 0);
		PreferenceActivity settings = Mail.next(screen, AccountSettings.class);

		EditTextPreference name = (EditTextPreference) tap(settings, "account_name");
		name.getEditText().setText("Work");
		Mail.press(name.getDialog(), AlertDialog.BUTTON_POSITIVE);
		tap(settings, "account_name");
		name.getEditText().setText("  ");
		Mail.press(name.getDialog(), AlertDialog.BUTTON_POSITIVE);
		// A blank name made of spaces is refused, so the summary keeps Work.
		assertEquals("Work", name.getSummary());
		ListPreference frequency = (ListPreference) tap(settings, "account_check_frequency");
		((AlertDialog) frequency.getDialog()).getListView().performItemClick(null, frequency.findIndexOfValue("15"), 0);
		frequency.getDialog().dismiss(); // the dismiss that the tap posts to the unattached dialog view
		// Runs the work the selection posted, which updates the summary.
		Mail.idle();
		// Value 15 maps to this entry text.
		assertEquals("Every 15 minutes", frequency.getSummary());
		tap(settings, "incoming");

		ManualEmailSettingActivity incoming = Mail.next(settings, ManualEmailSettingActivity.class);
		((EditText) incoming.findViewById(R.id.port_edit)).setText(String.valueOf(server.getImap().getPort()));
		// Only the port is changed; the other fields come from the stored account, and the check
		// must pass before the row is saved.
		incoming.findViewById(R.id.done_button).performClick();
		Mail.answer(Mail.next(incoming, AccountSetupCheckSettings.class), incoming);

		// All three changes reach the stored row, not just the screens.
		EmailAccount row = Mail.rows().get(0);
		assertEquals("Work", row.getAccountName());
		assertEquals(15, row.getEmailCheckFrequency());
		assertEquals(server.getImap().getPort(), row.getPort());
	}
}
