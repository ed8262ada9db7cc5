package com.inet.search.metadata;

import java.io.Serializable;
import java.util.Date;

/**
 * Header of a mail as the client sends it serialized for indexing and searching.
 */
public class EmailHeaderDTO implements Serializable {

	/**
	 * Changing this value, or the type of a field, breaks reading headers serialized before the
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Any field may be null; no setter checks its argument.
	 */
	private String uuid;
	private String headerID;
	private String subject;
	private String sender;
	/**
	 * The setter stores the caller's Date and the getter returns that same instance, so changing
	 * it afterwards changes this header.
	 */
	private Date received;
	private String language;

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the headerID
	 */
	public String getHeaderID() {
		return headerID;
	}

	/**
	 * @param headerID the headerID to set
	 */
	public void setHeaderID(String headerID) {
		this.headerID = headerID;
	}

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

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
}
