package com.inet.search.metadata;

import java.util.Date;

/**
 * A mail found by a search.
 */
public class EmailResultDTO extends ResultBaseDTO {

	/**
	 * Changing this value breaks reading mail results serialized with the old one.
	 */
	private static final long serialVersionUID = 1L;

	private String subject;
	private String sender;
	/**
	 * Stored as given, not copied. Like subject and sender, it may be null.
	 */
	private Date received;

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the sender
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @param sender the sender to set
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * @return the received
	 */
	public Date getReceived() {
		return received;
	}

	/**
	 * @param received the received to set
	 */
	public void setReceived(Date received) {
		this.received = received;
	}
}
