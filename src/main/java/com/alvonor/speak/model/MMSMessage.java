package com.alvonor.speak.model;

/**
 * An MMS read from the phone's mms provider: its row id, sender, subject and text part.
 */
public class MMSMessage {
	private String _id;
	/**
	 * Null when the message has no text/plain part.
	 */
	private String msgBody;
	private String from;
	private String subject;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getMsgBody() {
		return msgBody;
	}

	public void setMsgBody(String msgBody) {
		this.msgBody = msgBody;
	}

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
}
