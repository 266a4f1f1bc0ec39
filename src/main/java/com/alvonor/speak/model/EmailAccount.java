/*
 * Serializable record of one mail account's settings and reading state. saveSettings copies the
 * static fields that the setup screens fill in torravik.ly.email.Account into a new instance. It
 * derives a display name and stamps the last-read date with the current time. Everything else is
 * plain getters and setters. ImapClient and SMTPClient read the host, port, security and login
 * fields. ImapClient also raises connectionCount on failure and uses lastEmailReadDate as the
 * bound for what counts as new.
 */
package com.alvonor.speak.model;

import torravik.ly.email.Account;

import java.io.Serializable;
import java.util.Date;

/**
 * One mail account: the columns of DBAdapter's emailAccount table, plus the id of the polling
 * thread that reads it and the count of failed connections.
 */
public class EmailAccount implements Serializable {

	/**
	 * Fixed so serialized forms, such as the intent extra AccountSetupCheckSettings reads, match
	 * this class while its fields stay compatible.
	 */
	private static final long serialVersionUID = 3870532785214937406L;

	/**
	 * saveSettings leaves the row id at its default of 0.
	 */
	private long emailAccountId;
	/**
	 * The login address: the username for both servers and the key of ImapClient's POP3 UID sets.
	 */
	private String emailId;
	/**
	 * Passed unchanged to both the store login and the transport login.
	 */
	private String password;
	private String host;
	/**
	 * Port of the incoming server, passed to Store.connect.
	 */
	private int port;
	private boolean fallback;
	private String socketFactory;
	/**
	 * A null or empty value means INBOX in ImapClient.getMail.
	 */
	private String folder;
	private String socketFactoryClass;
	private String socketFactoryFallback;
	private String socketFactoryPort;
	/**
	 * NONE, SSL or TLS for the incoming server, in any case; any other value means no SSL or
	 * STARTTLS property is set.
	 */
	private String securityType;
	/**
	 * The same choice, made separately for the SMTP server.
	 */
	private String securityTypeSmtp;
	/**
	 * The JavaMail protocol name, used both in the property keys and in getStore.
	 */
	private String store;
	private boolean read;
	private String accountName;
	/**
	 * Parsed as a whole number from the check-frequency list in AccountSettings.
	 */
	private int emailCheckFrequency;
	private String smtpHost;
	private int smtpPort;
	/**
	 * Mail dated after this counts as new; ImapClient's IMAP search starts two days before it.
	 */
	private Date lastEmailReadDate;
	/**
	 * The number of failed getMail calls; ImapClient increments it and never resets it.
	 */
	private int connectionCount;

	/**
	 * Returns a new account filled from the static fields of torravik.ly.email.Account, which the
	 * setup screens write. Its name starts as the part of the address before "@", and only mail
	 * that arrives from now on counts as new.
	 */
	public EmailAccount saveSettings() {
		EmailAccount account = new EmailAccount();
		account.setEmailId(Account.emailId);
		account.setPassword(Account.password);
		account.setHost(Account.host);
		account.setPort(Account.port);
		account.setFallback(Account.fallback);
		account.setSocketFactory(Account.socketFactory);
		account.setFolder(Account.folder);
		account.setSocketFactoryClass(Account.socketFactoryClass);
		account.setSocketFactoryFallback(Account.socketFactoryFallback);
		account.setSocketFactoryPort(Account.socketFactoryPort);
		account.setSecurityType(Account.securityType);
		account.setSecurityTypeSmtp(Account.securityTypeSmtp);
		account.setStore(Account.store);
		account.setRead(Account.read);
		account.setAccountName(Account.emailId.split("@")[0]);
		account.setEmailCheckFrequency(Account.emailCheckFrequency);
		account.setSmtpHost(Account.smtpHost);
		account.setSmtpPort(Account.smtpPort);
		// Set to now, so mail already in the mailbox is not treated as new.
		account.setLastEmailReadDate(new Date());
		return account;
	}

	public long getEmailAccountId() {
		return emailAccountId;
	}

	public void setEmailAccountId(long emailAccountId) {
		this.emailAccountId = emailAccountId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isFallback() {
		return fallback;
	}

	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}

	public String getSocketFactory() {
		return socketFactory;
	}

	public void setSocketFactory(String socketFactory) {
		this.socketFactory = socketFactory;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getSocketFactoryClass() {
		return socketFactoryClass;
	}

	public void setSocketFactoryClass(String socketFactoryClass) {
		this.socketFactoryClass = socketFactoryClass;
	}

	public String getSocketFactoryFallback() {
		return socketFactoryFallback;
	}

	public void setSocketFactoryFallback(String socketFactoryFallback) {
		this.socketFactoryFallback = socketFactoryFallback;
	}

	public String getSocketFactoryPort() {
		return socketFactoryPort;
	}

	public void setSocketFactoryPort(String socketFactoryPort) {
		this.socketFactoryPort = socketFactoryPort;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public String getSecurityTypeSmtp() {
		return securityTypeSmtp;
	}

	public void setSecurityTypeSmtp(String securityTypeSmtp) {
		this.securityTypeSmtp = securityTypeSmtp;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public int getEmailCheckFrequency() {
		return emailCheckFrequency;
	}

	public void setEmailCheckFrequency(int emailCheckFrequency) {
		this.emailCheckFrequency = emailCheckFrequency;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public Date getLastEmailReadDate() {
		return lastEmailReadDate;
	}

	public void setLastEmailReadDate(Date lastEmailReadDate) {
		this.lastEmailReadDate = lastEmailReadDate;
	}

	public int getConnectionCount() {
		return connectionCount;
	}

	public void setConnectionCount(int connectionCount) {
		this.connectionCount = connectionCount;
	}

	@Override
	public String toString() {
		// Returns the address, so lists and logs show the account by it.
		return emailId;
	}
}
