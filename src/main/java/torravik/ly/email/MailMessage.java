/*
 * Holds one fetched mail as plain fields. ImapClient fills the sender text, subject, body,
 * received date and the folder's message number, and leaves emailId for the caller to set.
 */
package torravik.ly.email;

import java.util.Date;

/**
 * One fetched mail: from holds the whole From header, emailId the address of the account that
 * received it.
 */
public class MailMessage {
	private String from;
	private String subject;
	private String body;
	private String emailId;
	/**
	 * Comes from Message.getReceivedDate, which can be null, for example for POP3 messages.
	 */
	private Date receiveDate;
	/**
	 * The position in the folder at read time; JavaMail renumbers messages after an expunge.
	 */
	private int messageNumber;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(Date receiveDate) {
		this.receiveDate = receiveDate;
	}

	public int getMessageNumber() {
		return messageNumber;
	}

	public void setMessageNumber(int messageNumber) {
		this.messageNumber = messageNumber;
	}
}
