/*
 * Keeps one MailReceiver per account in the static mailReceiverList and starts or stops their
 * polling threads through the accounts' read flags. Stopping only clears an account's read flag,
 * which its receiver's loop checks; restarting sets the flag and starts a new thread. The static
 * handler records the account sent by a receiver that gave up after failed connections.
 */
package com.android.email.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvonor.speak.model.EmailAccount;

import java.util.ArrayList;
import java.util.List;

public class ReadEmails {

	/**
	 * Values passed to setRead for stopping and restarting.
	 */
	private final boolean STOP = false;
	private final boolean RESTART = true;

	private List<EmailAccount> emailAccountList;

	/**
	 * addAllListeners rebuilds this list in account order; startListening appends to it.
	 */
	public static List<MailReceiver> mailReceiverList = new ArrayList<MailReceiver>();
	private MailReceiver mailReceiver;

	/**
	 * Static, so the handler, stopListeningAll and startListening all write the same slot.
	 */
	private static EmailAccount emailAccount;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * that thread needs one.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			// 1 is the code MailReceiver sends when it disables an account after repeated
			// failures.
			if (msg.what == 1)

				emailAccount = (EmailAccount) msg.obj;
		}
	};

	public ReadEmails() {

	}

	/**
	 * The counter advances only for accounts with the read flag set, so the k-th such account gets
	 * the k-th receiver. Too few receivers throws IndexOutOfBoundsException. Always returns false.
	 */
	public boolean startListeningAll() {
		Log.d("MotoSpeak", "<<startListeningAll() >>");
		emailAccountList = EmailOperation.getEmailAccountList();
		int index = 0;
		for (EmailAccount emailAccount : emailAccountList) {

			if (emailAccount.isRead()) {
				Log.d("MotoSpeak", "<<READ EMAILS >>"
						+ "  read email option is true");

				mailReceiver = mailReceiverList.get(index++);
				mailReceiver.setEmailAccount(emailAccount);
				mailReceiver.startListener(emailAccount);

			}
		}

		return false;

	}

	/**
	 * Replaces the receiver list with one receiver per account, in the same order as
	 * EmailOperation's list, so positions match. Threads start only for accounts with the read
	 * flag set.
	 */
	public boolean addAllListeners() {

		mailReceiverList = new ArrayList<MailReceiver>();
		emailAccountList = EmailOperation.getEmailAccountList();
		for (EmailAccount emailAccount : emailAccountList) {
			mailReceiver = new MailReceiver();
			mailReceiver.setEmailAccount(emailAccount);
			Log.d("MotoSpeak", " Read ; " + emailAccount.isRead());

			if (emailAccount.isRead())
				mailReceiver.startListener(emailAccount);
			mailReceiverList.add(mailReceiver);
		}
		return false;
	}

	/**
	 * Stops receivers by position. It relies on receiver positions matching account positions, as
	 * addAllListeners builds them.
	 */
	public boolean stopListeningAll() {

		Log.d("MotoSpeak", "<<stopListeningAll() >>");

		emailAccountList = EmailOperation.getEmailAccountList();
		int index = 0;
		for (EmailAccount account : emailAccountList) {

			emailAccount = account;
			stopListening(index++);

		}

		return false;
	}

	public boolean startListening(EmailAccount emailAccount) {
		Log.d("MotoSpeak", "<<startListening() >>");
		this.emailAccount = emailAccount;
		if (emailAccount.isRead()) {
			Log.d("MotoSpeak", "<<READ EMAILS >>"
					+ "  read email option is true");
			mailReceiver = new MailReceiver();
			mailReceiver.setEmailAccount(emailAccount);
			mailReceiver.startListener(emailAccount);
			mailReceiverList.add(mailReceiver);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * An index past the end returns false; a negative one throws. The receiver's thread exits at
	 * its next read-flag check, which may come only after its sleep.
	 */
	public boolean stopListening(int index) {
		if(index >= mailReceiverList.size()) {
			return false;
		}
		MailReceiver mailReceiver = mailReceiverList.get(index);
		EmailAccount emailAccount = mailReceiver.getEmailAccount();
		Log.d("<< ReadEmails>>", "stopListening = "
				+ emailAccount.getEmailId());
		emailAccount.setRead(STOP);
		mailReceiver.setEmailAccount(emailAccount);
		return true;
	}

	/**
	 * Sets the read flag and starts a new thread. The new thread id replaces the old one in the
	 * account, so an older thread that is still alive stops at its id check.
	 */
	public boolean restartListening(int index) {
		if(index >= mailReceiverList.size()) {
			return false;
		}
		MailReceiver mailReceiver = mailReceiverList.get(index);
		EmailAccount emailAccount = mailReceiver.getEmailAccount();
		Log.d("<< ReadEmails>>", "restartListening = "
				+ emailAccount.getEmailId());

		Log.d("<< ReadEmails>>", "restartListening = ");

		emailAccount.setRead(RESTART);
		mailReceiver.setEmailAccount(emailAccount);
		mailReceiver.startListener(emailAccount);
		return true;
	}

}
