/*
 * Plain holder for an SMS's text, sender and receive date, filled field by field through its
 * setters.
 */
package torravik.ly.sms;

import java.util.Date;

/**
 * An SMS read from the phone's sms provider.
 */
public class CustomSmsMessage {
	private String body;
	private String from;
	private Date receiveDate;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(Date receiveDate) {
		this.receiveDate = receiveDate;
	}

	@Override
	public String toString() {
		// Returns the message text, so logging or joining messages shows what they say; null when
		// no body is set.
		return body;
	}
}
