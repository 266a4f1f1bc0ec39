/*
 * Connects to an account's incoming store with JavaMail, tests its login and collects the messages
 * of its folder as MailMessage objects. getMail opens a store and picks the folder, INBOX when
 * none is set. For POP3 it reads all messages and filters them by a set of UIDs; the sets are kept
 * per address in a static map across calls. For IMAP it searches from two days before the last
 * read date, or reads all messages when there is no date. Callers read the result through
 * getMailQueues after CONNECTED is returned; a failure leaves it null. checkFailed also writes
 * Account.connectionError, which SMTPClient shares.
 */
package com.alvonor.speak.email;

import android.text.Html;
import android.util.Log;

import com.alvonor.speak.model.EmailAccount;
import com.sun.mail.pop3.POP3Folder;

import torravik.ly.email.Account;
import torravik.ly.email.MailMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;

/**
 * Reads the incoming mailbox of an account over IMAP or POP3.
 */
public class ImapClient {

	public static final String CONNECTED = "connected";
	public static final String AUTHENTICATION_FAILED = "Authentication failed";
	/**
	 * Connect and read timeouts in milliseconds, as JavaMail's timeout properties expect: 30
	 * seconds.
	 */
	private static final String TIMEOUT = "30000";
	/**
	 * Two days in milliseconds: 2*24*60*60*1000 = 172,800,000.
	 */
	private static final long SEARCH_MARGIN = 2 * 24 * 60 * 60 * 1000L;

	/** POP3 has no received dates: the UIDs already handed on, per account address. */
	private static final Map<String, Set<String>> pop3Seen = new HashMap<String, Set<String>>();

	/**
	 * Set by getMail: null while a call runs and after a failed one, the collected messages after
	 * a successful one.
	 */
	private Queue<MailMessage> mailQueue;

	/**
	 * Opens and closes a store only to test host, port and login; returns CONNECTED or the error
	 * text.
	 */
	public String checkConnection(EmailAccount emailAccount) {
		try {
			open(emailAccount).close();
			return CONNECTED;
		} catch (Exception e) {
			return checkFailed(e);
		}
	}

	public String getMail(EmailAccount emailAccount) {
		// Cleared first so a failed call cannot leave the previous call's queue behind.
		mailQueue = null;
		Store store = null;
		try {
			store = open(emailAccount);
			String name = emailAccount.getFolder();
			Folder folder = store.getFolder(name == null || name.equals("") ? "INBOX" : name);
			folder.open(Folder.READ_ONLY);
			Queue<MailMessage> found = new LinkedList<MailMessage>();
			Set<String> seen = null;
			Message[] messages;
			if (folder instanceof POP3Folder) {
				// The map is static and shared by every instance, so the lookup and insert are
				// locked on it. Each address keeps its set for the life of the process.
				synchronized (pop3Seen) {
					seen = pop3Seen.get(emailAccount.getEmailId());
					if (seen == null) {
						seen = new HashSet<String>();
						pop3Seen.put(emailAccount.getEmailId(), seen);
					}
				}
				messages = folder.getMessages();
			} else if (emailAccount.getLastEmailReadDate() != null) {
				// the server matches whole days in its own time zone; MailReceiver keeps what is newer than the last read
				Date since = new Date(emailAccount.getLastEmailReadDate().getTime() - SEARCH_MARGIN);
				// Example: last read at noon on day 10 gives since = noon on day 8, and the GE
				// search returns everything received from then on.
				messages = folder.search(new ReceivedDateTerm(ComparisonTerm.GE, since));
			} else {
				messages = folder.getMessages();
			}
			for (Message message : messages) {
				// seen is non-null only in the POP3 branch, so the cast to POP3Folder holds.
				if (seen != null && !newPop3Message((POP3Folder) folder, message, seen, emailAccount)) {
					continue;
				}
				MailMessage mail = new MailMessage();
				mail.setFrom(InternetAddress.toString(message.getFrom()));
				mail.setSubject(message.getSubject());
				mail.setBody(body(message));
				mail.setReceiveDate(message.getReceivedDate());
				mail.setMessageNumber(message.getMessageNumber());
				found.add(mail);
			}
			folder.close(false);
			mailQueue = found;
			return CONNECTED;
		} catch (Exception e) {
			// Each failed read adds one to the account's connection count; this method never
			// resets it.
			emailAccount.setConnectionCount(emailAccount.getConnectionCount() + 1);
			return error(e);
		} finally {
			try {
				if (store != null) {
					// Closing in finally covers success and failure alike. A failure to close is
					// only printed and does not change the returned string.
					store.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Queue<MailMessage> getMailQueues() {
		return mailQueue;
	}

	/**
	 * A POP3 message is new once: when its UID was not handed on before and it was not sent
	 * before the account started reading.
	 */
	private static boolean newPop3Message(POP3Folder folder, Message message, Set<String> seen,
			EmailAccount emailAccount) throws Exception {
		// Set.add returns false for a UID already present, so a message passes at most once per
		// process. The UID is recorded before the date test, so an old message is marked as
		// handled too.
		synchronized (seen) {
			if (!seen.add(folder.getUID(message))) {
				return false;
			}
		}
		// A missing sent date or a missing last-read date counts as new; otherwise the sent date
		// must be strictly after the last read.
		return message.getSentDate() == null || emailAccount.getLastEmailReadDate() == null
				|| message.getSentDate().after(emailAccount.getLastEmailReadDate());
	}

	private Store open(EmailAccount emailAccount) throws Exception {
		Session session = Session.getInstance(properties(emailAccount.getStore(), emailAccount.getSecurityType()));
		Store store = session.getStore(emailAccount.getStore());
		store.connect(emailAccount.getHost(), emailAccount.getPort(), emailAccount.getEmailId(),
				emailAccount.getPassword());
		return store;
	}

	/** The session properties for a protocol and a security type NONE, SSL or TLS. */
	static Properties properties(String protocol, String securityType) {
		Properties props = new Properties();
		// For protocol "imap" the keys are mail.imap.connectiontimeout and mail.imap.timeout.
		props.put("mail." + protocol + ".connectiontimeout", TIMEOUT);
		props.put("mail." + protocol + ".timeout", TIMEOUT);
		// Any other value, null or NONE included, adds neither SSL nor STARTTLS properties.
		if ("SSL".equalsIgnoreCase(securityType)) {
			props.put("mail." + protocol + ".ssl.enable", "true");
		} else if ("TLS".equalsIgnoreCase(securityType)) {
			props.put("mail." + protocol + ".starttls.enable", "true");
			props.put("mail." + protocol + ".starttls.required", "true");
		}
		return props;
	}

	/** The message a setup screen shows; Account.connectionError gets its title. */
	static String checkFailed(Exception e) {
		// A static field shared with the setup screens; AccountSetupCheckSettings reads it to
		// choose the dialog wording.
		Account.connectionError = e instanceof AuthenticationFailedException ? AUTHENTICATION_FAILED : "Connection failed";
		return error(e);
	}

	private static String error(Exception e) {
		Log.d("MotoSpeak", "mail connection failed: " + e);
		// Falls back to toString when the exception has no message, so the result is never null.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/** The text/plain part of the mail, else its HTML part without the tags. */
	private static String body(Message message) throws Exception {
		// The plain-text part wins over HTML when a mail has both, as in multipart/alternative.
		String text = text(message, "text/plain");
		if (text == null) {
			text = text(message, "text/html");
			// Returns null when neither type is present; Html.fromHtml drops the tags from the
			// HTML.
			return text == null ? null : Html.fromHtml(text).toString();
		}
		return text;
	}

	private static String text(Part part, String type) throws Exception {
		// Depth-first: the first matching part in order wins, parts inside nested multiparts
		// included.
		if (part.isMimeType(type)) {
			return part.getContent().toString();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = text(multipart.getBodyPart(i), type);
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
