/*
 * Runs the Driving service against GreenMail servers to check that mail from a stored account is
 * read aloud and answered. Each test stores an account with a last-read date, delivers mail,
 * creates Driving, then waits until TestHost's spoken record reaches a count and Driving's wake
 * lock is released. Covered are IMAP mail compared with the last-read date at whole-second
 * precision, POP3 mail handed on once across checks, the saved reply sent over the account's SMTP,
 * and an account whose server refuses connections being switched off and a notification shown.
 * tearDown stops polling, then the server.
 */
package com.alvonor.speak.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alvonor.speak.Driving;
import com.alvonor.speak.NotifyingService;
import com.alvonor.speak.R;
import com.alvonor.speak.TestHost;
import com.alvonor.speak.email.account.AccountsActivity;
import com.alvonor.speak.model.EmailAccount;
import com.android.email.service.EmailOperation;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import torravik.ly.Settings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

/** J8-J10: Driving running with an account set to be read: new mail read aloud, answered, a failing server. */
@RunWith(RobolectricTestRunner.class)
public class EmailReadingTest {

	/**
	 * Started by every test except the refused-connection one, which leaves it null for tearDown
	 * to skip.
	 */
	private GreenMail server;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	@After
	public void tearDown() throws Exception {
		// Polling is stopped before the server is shut down; tests in one JVM share the static
		// state TestHost resets.
		Mail.stopPolling();
		if (server != null) {
			server.stop();
		}
	}

	/** The driver's account on the server, read from the given date on. */
	private EmailAccount reading(String store, Date from) {
		// Any store other than "imap" is taken as POP3.
		int port = store.equals("imap") ? server.getImap().getPort() : server.getPop3().getPort();
		EmailAccount account = Mail.account(store, port, server.getSmtp().getPort());
		account.setLastEmailReadDate(from);
		// Stored before Driving is created, so the row exists when the service starts.
		return Mail.stored(account);
	}

	private static Date secondsAgo(int seconds) {
		// 1000L keeps the product in long; as int, seconds * 1000 would overflow beyond 2147483
		// seconds, about 24.8 days.
		return new Date(System.currentTimeMillis() - seconds * 1000L);
	}

	private static List<String> spokenAfter(int count) throws InterruptedException {
		// Reading has ended only when the wake lock is released, so waiting on the count alone
		// could return mid-speech; Driving.wkLock must be set by then, since TestHost resets it to
		// null.
		TestHost.await(() -> TestHost.spoken().size() >= count && !Driving.wkLock.isHeld(), 20000);
		return TestHost.spoken();
	}

	@Test
	public void newMailIsReadAloudWithSenderSubjectAndText() throws Exception {
		server = Mail.server(ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_IMAP);
		reading("imap", secondsAgo(60));
		Mail.deliver(server, "Jane Doe <jane@example.com>", "Lunch", "See you at noon");

		Robolectric.buildService(Driving.class).create();

		// Sender's display name, subject and body, with the app's own phrasing and comma
		// placement.
		assertEquals("[New email from Jane Doe, Subject ,Lunch Message, See you at noon]", spokenAfter(1).toString());
	}

	@Test
	public void imapMailNotNewerThanTheLastReadIsSkippedMailsOfOneSecondAreAllReadAndTheNewestDateIsStored() throws Exception {
		server = Mail.server(ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_IMAP);
		Mail.deliver(server, "jane@example.com", "Old news", "Already heard");
		// Two seconds pass so the old mail lies at least one whole second before lastRead.
		Thread.sleep(2000);
		// One second ago: after the old mail, before the two new ones.
		Date lastRead = secondsAgo(1);
		reading("imap", lastRead);
		// IMAP dates go to whole seconds: two mails received in the same one
		Date received = new Date(System.currentTimeMillis() / 1000 * 1000);
		// Truncated to the second, e.g. 12345678901 ms becomes 12345678000, so both new mails
		// carry the same date and neither may be dropped for it.
		Mail.deliver(server, received, "Gus <gus@example.com>", "Fresh news", "Not heard yet");
		Mail.deliver(server, received, "Hana <hana@example.com>", "More news", "Nor this");

		Robolectric.buildService(Driving.class).create();

		assertEquals("[New email from Gus, Subject ,Fresh news Message, Not heard yet, "
				+ "New email from Hana, Subject ,More news Message, Nor this]", spokenAfter(2).toString());
		// The stored date moves past lastRead to the newest mail read.
		assertTrue(Mail.rows().get(0).getLastEmailReadDate().after(lastRead));
	}

	@Test
	public void pop3MailIsHandedOnOnlyOnceAcrossChecks() throws Exception {
		server = Mail.server(ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_POP3);
		reading("pop3", secondsAgo(60));
		Mail.deliver(server, "jane@example.com", "First", "One");
		Robolectric.buildService(Driving.class).create();
		spokenAfter(1);

		Mail.deliver(server, "jane@example.com", "Second", "Two");
		// Makes the next check happen without waiting for the poll interval.
		Mail.wakePollers();

		List<String> spoken = spokenAfter(2);
		assertTrue(spoken.get(0).contains("First"));
		// The second reading must be the new mail, not the first one read again; the spoken text
		// is the failure message.
		assertTrue(spoken.get(1), spoken.get(1).contains("Second"));
	}

	@Test
	public void theSenderGetsTheSavedReplyOverTheAccountsSmtp() throws Exception {
		server = Mail.server(ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_IMAP);
		Settings settings = Settings.singleton(RuntimeEnvironment.getApplication());
		// Turns on the mail reply and sets the subject and text sent back to the sender.
		settings.saveSetting("emailResponse", "1");
		settings.saveSetting("EmailResponseSubject", "Driving now");
		settings.saveSetting("EmailResponse", "I will write back when I stop.");
		reading("imap", secondsAgo(60));
		Mail.deliver(server, "Jane Doe <jane@example.com>", "Lunch", "See you at noon");

		Robolectric.buildService(Driving.class).create();
		spokenAfter(1);
		// The reply arrives at the server separately from the speech, so it is awaited on its own.
		TestHost.await(() -> server.getReceivedMessagesForDomain("example.com").length > 0, 10000);

		MimeMessage[] replies = server.getReceivedMessagesForDomain("example.com");
		assertEquals(1, replies.length);
		assertEquals("Driving now", replies[0].getSubject());
		assertEquals("I will write back when I stop.", ((String) replies[0].getContent()).trim());
		// The reply comes from the account's own address.
		assertEquals(Mail.ADDRESS, replies[0].getFrom()[0].toString());
	}

	@Test
	public void anAccountWhoseServerRefusesTwiceStopsBeingReadAndTheFailureIsNotified() throws Exception {
		int closed;
		// Port 0 gives a free port; once the socket is closed nothing listens there, so
		// connections are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closed = socket.getLocalPort();
		}
		// Both incoming and SMTP point at the closed port.
		EmailAccount account = Mail.account("imap", closed, closed);
		Mail.stored(account);
		Robolectric.buildService(Driving.class).create();

		// each refusal is followed by a minute's wait, which the poller is woken from
		TestHost.await(() -> {
			// Called on every round of the wait, so each minute-long pause after a refusal is cut
			// short.
			Mail.wakePollers();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
			return started != null && started.getComponent().getClassName().equals(NotifyingService.class.getName());
		}, 20000);
		// After the refusals the account's read flag is off.
		assertFalse(EmailOperation.emailAccountList.get(0).isRead());

		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric records started services without running them, so the recorded intent is
		// replayed into a NotifyingService that is created and started here.
		ServiceController<NotifyingService> service = Robolectric.buildService(NotifyingService.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the connection message's string resource id.
		Notification shown = shadowOf(nm).getNotification(R.string.status_bar_notifications_connection_message);
		assertEquals("Email connection failed", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.status_bar_notifications_connection_message),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AccountsActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// The service stops itself after posting the notification.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
