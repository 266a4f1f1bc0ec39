package com.alvonor.speak.email;

import com.alvonor.speak.model.EmailAccount;

public class SMTPClient {
	public SMTPClient(EmailAccount emailAccount) { }
	public void sendMail(String subject, String body, String fromAddress, String toAddress) throws Exception { }
}
