package com.alvonor.speak.email;

import com.alvonor.speak.model.EmailAccount;

import torravik.ly.email.MailMessage;

import java.util.Queue;

public class ImapClient {
	public String checkConnection(EmailAccount emailAccount) { return null; }
	public String getMail(EmailAccount emailAccount) { return null; }
	public Queue<MailMessage> getMailQueues() { return null; }
}
