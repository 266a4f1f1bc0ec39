/*
 * Holds the email accounts in one static list and offers instance methods that add, insert, look
 * up and flag accounts in it. Every instance works on that same list, so changes made through one
 * are seen by ReadEmails and other callers; setEmailAccountList swaps the whole list.
 */
package com.android.email.service;

import com.alvonor.speak.model.EmailAccount;

import java.util.ArrayList;
import java.util.List;

public class EmailOperation {
	private final static boolean START = true;
	private final static boolean STOP = false;


	/**
	 * Callers that kept the old reference still see the old list after setEmailAccountList
	 * replaces it.
	 */
	public static List<EmailAccount> emailAccountList = new ArrayList<EmailAccount>();

	public static List<EmailAccount> getEmailAccountList() {

		return emailAccountList;

	}

	public static void setEmailAccountList(List<EmailAccount> emailAccountList) {
		EmailOperation.emailAccountList = emailAccountList;
	}

	/**
	 * Appends without a duplicate check and returns false in every case.
	 */
	public boolean addAccount(EmailAccount newEmailAccount) {
		emailAccountList.add(newEmailAccount);
		return false;

	}

	public String removeAccount() {
		return "";
	}

	/**
	 * Inserts at location and shifts later accounts along; it does not replace the one already
	 * there. An index past size() throws.
	 */
	public boolean updateAccount(EmailAccount emailAccount, int location) {
		emailAccountList.add(location, emailAccount);

		return false;

	}

	/**
	 * Clearing the read flag makes a MailReceiver polling this account leave its loop at its next
	 * check.
	 */
	public void stopReading(int location) {
		emailAccountList.get(location).setRead(false);
	}

	public void startReading(int location) {
		emailAccountList.get(location).setRead(true);
	}

	/**
	 * The account returned by saveSettings() is the one stored, not the freshly built one.
	 */
	public void addNewAccount() {

		EmailAccount emailAccount = new EmailAccount();
		emailAccount = emailAccount.saveSettings();

		// A fresh instance still adds to the shared static list.
		EmailOperation email = new EmailOperation();
		email.addAccount(emailAccount);
	}

	/**
	 * Matches on email id only. An account with a null id is never reported as set.
	 */
	public boolean hasEmailAccountSet(EmailAccount emailAccount) {
		if (emailAccount.getEmailId() != null) {
			for (EmailAccount account : emailAccountList) {
				if (emailAccount.getEmailId().equals(account.getEmailId()))
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns the position of the first account whose id equals emailId, or -1. Every stored
	 * account needs a non-null id, because equals is called on the stored id.
	 */
	public int getIndexByEmailId(String emailId) {
		int index =0;
		for(EmailAccount account: emailAccountList) {
			if(account.getEmailId().equals(emailId) ) {
				return index;
			}
			index++;
		}
		return -1;
}
}
