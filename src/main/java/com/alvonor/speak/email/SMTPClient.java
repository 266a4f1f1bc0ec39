/*
 * Sends plain-text mail and tests logins against the account's SMTP host and port. It uses
 * ImapClient's property builder with the SMTP security type, plus authentication. One Session is
 * made in the constructor and reused; each send or check opens and closes its own Transport.
 */
package com.alvonor.speak.email;

import com.alvonor.speak.model.EmailAccount;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail over the account's outgoing server, logging in with its address and password.
 */
public class SMTPClient {

	private final EmailAccount emailAccount;
	private final Session session;

	public SMTPClient(EmailAccount emailAccount) {
		this.emailAccount = emailAccount;
		Properties props = ImapClient.properties("smtp", emailAccount.getSecurityTypeSmtp());
		// Turns on authentication, so connect logs in with the address and password.
		props.put("mail.smtp.auth", "true");
		session = Session.getInstance(props);
	}

	public void sendMail(String subject, String body, String fromAddress, String toAddress) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(fromAddress));
		// parse accepts a comma-separated list, so toAddress may name several recipients.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
		message.setSubject(subject);
		message.setText(body);
		message.setSentDate(new Date());
		Transport transport = connect();
		try {
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			// Closed even when sending throws, so no connection stays open.
			transport.close();
		}
	}

	/**
	 * Connects and logs in: "connected", or the error a setup screen shows.
	 */
	public String checkConnection() {
		try {
			connect().close();
			return ImapClient.CONNECTED;
		} catch (Exception e) {
			// Shares the incoming check's error path, so Account.connectionError also records SMTP
			// failures.
			return ImapClient.checkFailed(e);
		}
	}

	private Transport connect() throws Exception {
		Transport transport = session.getTransport("smtp");
		transport.connect(emailAccount.getSmtpHost(), emailAccount.getSmtpPort(), emailAccount.getEmailId(),
				emailAccount.getPassword());
		return transport;
	}
}
