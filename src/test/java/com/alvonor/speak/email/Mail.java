package com.alvonor.speak.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.alvonor.speak.TestHost;
import com.alvonor.speak.data.DBAdapter;
import com.alvonor.speak.model.EmailAccount;
import com.android.email.service.EmailOperation;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import torravik.ly.Settings;
import torravik.ly.email.Account;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

/** GreenMail on loopback, accounts in the state the email setup leaves them, and waiting on the app's threads. */
final class Mail {

	static final String ADDRESS = "driver@greenmail.test";
	static final String PASSWORD = "secret";

	private Mail() {
	}

	/** GreenMail on 127.0.0.1, free ports, with the driver's mailbox. */
	static GreenMail server(String... protocols) {
		List<ServerSetup> setups = new ArrayList<ServerSetup>();
		for (String protocol : protocols) {
			// Port 0 with dynamicPort makes GreenMail pick a free port at start, so callers must
			// read the port back from getServerSetup().
			setups.add(new ServerSetup(0, "127.0.0.1", protocol).dynamicPort());
		}
		GreenMail server = new GreenMail(setups.toArray(new ServerSetup[0]));
		server.start();
		server.setUser(ADDRESS, PASSWORD);
		return server;
	}

	/** An account as the setup screens build it (Account's fields, then saveSettings). */
	static EmailAccount account(String store, int port, int smtpPort) {
		// Account's fields are static and shared. Clearing them before stops values from an
		// earlier setup leaking into saveSettings, and clearing after leaves the next setup
		// starting empty.
		Account.clear();
		Account.emailId = ADDRESS;
		Account.password = PASSWORD;
		Account.host = "127.0.0.1";
		Account.port = port;
		Account.store = store;
		Account.securityType = "NONE";
		Account.securityTypeSmtp = "NONE";
		Account.smtpHost = "127.0.0.1";
		Account.smtpPort = smtpPort;
		EmailAccount account = new EmailAccount().saveSettings();
		Account.clear();
		return account;
	}

	/** Stores the account as a finished setup does, with email reading turned on. */
	static EmailAccount stored(EmailAccount account) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.insertEmailAccount(account);
		db.close();
		// The polling helpers below walk only this in-memory list, so an account that is only
		// inserted into the database is never woken or stopped.
		EmailOperation.emailAccountList.add(account);
		Settings settings = Settings.singleton(RuntimeEnvironment.getApplication());
		settings.saveSetting("emailAccount", "1");
		settings.saveSetting("playEmailSetting", "1");
		return account;
	}

	static List<EmailAccount> rows() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		List<EmailAccount> rows = db.fetchData();
		db.close();
		return rows;
	}

	static void deliver(GreenMail server, String from, String subject, String text) {
		GreenMailUtil.sendTextEmail(ADDRESS, from, subject, text, server.getSmtp().getServerSetup());
	}

	/** Puts a mail straight into the driver's inbox with the given received date. */
	static void deliver(GreenMail server, Date received, String from, String subject, String text) throws Exception {
		MimeMessage mail = GreenMailUtil.createTextEmail(ADDRESS, from, subject, text, server.getSmtp().getServerSetup());
		GreenMailUser user = server.getManagers().getUserManager().getUserByEmail(ADDRESS);
		// Appending to the inbox skips SMTP, which lets the test choose the received date instead
		// of getting the current time.
		server.getManagers().getImapHostManager().getInbox(user).appendMessage(mail, new Flags(), received);
	}

	static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}

	/** Lets the main looper run what is due within the next frames. */
	static void idle() {
		// Only work due within 100 ms of looper time runs; later timers stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Starts, as Android would, the activity the given one started last. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		idle();
		// getNextStartedActivity removes the intent it returns, so a second call sees the activity
		// started after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError(type.getSimpleName() + " not started; next is " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished activity's result back to the one that started it. */
	static void answer(Activity from, Activity to) throws InterruptedException {
		// The result code and intent are read only once from is finishing, so a result set just
		// before finish() is included.
		TestHost.await(from::isFinishing, 40000);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Wakes each polling thread from its sleep between mail checks. */
	static List<Thread> wakePollers() {
		List<Thread> pollers = new ArrayList<Thread>();
		for (EmailAccount account : EmailOperation.emailAccountList) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// A polling thread is found only by its thread id being equal to the account's id.
				if (thread.getId() == account.getEmailAccountId()) {
					thread.interrupt();
					pollers.add(thread);
				}
			}
		}
		return pollers;
	}

	/** Ends the polling threads: their accounts are no longer read. */
	static void stopPolling() throws InterruptedException {
		for (EmailAccount account : EmailOperation.emailAccountList) {
			// This is set before the wake-up, so a woken poller sees its account is off and ends
			// instead of checking mail again.
			account.setRead(false);
		}
		for (Thread poller : wakePollers()) {
			// The join is capped at 5000 ms; a poller still running after that is left as it is,
			// and no error is raised.
			poller.join(5000);
		}
	}
}
