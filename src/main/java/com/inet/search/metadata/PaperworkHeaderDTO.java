package com.inet.search.metadata;

import java.io.Serializable;
import java.util.Date;

/**
 * Header of a paperwork document as the client sends it serialized for indexing and searching.
 */
public class PaperworkHeaderDTO implements Serializable {

	/**
	 * Changing this value, or the type of a field, breaks reading headers serialized before the
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is optional: each setter stores its value as given, null included, and nothing
	 * checks formats or lengths.
	 */
	private String uuid;
	private String headerID;
	private String subject;
	private String author;
	private String firm1;
	private String firm2;
	private String serial;
	private String book;
	private String category;
	/**
	 * The setter stores the caller's Date and the getter returns that same instance, so changing
	 * it afterwards changes this header.
	 */
	private Date created;
	private String code;
	private String style;
	private String type;
	/**
	 * A plain string; nothing in this class checks or normalizes it.
	 */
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
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * @param author the author to set
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * @return the firm1
	 */
	public String getFirm1() {
		return firm1;
	}

	/**
	 * @param firm1 the firm1 to set
	 */
	public void setFirm1(String firm1) {
		this.firm1 = firm1;
	}

	/**
	 * @return the firm2
	 */
	public String getFirm2() {
		return firm2;
	}

	/**
	 * @param firm2 the firm2 to set
	 */
	public void setFirm2(String firm2) {
		this.firm2 = firm2;
	}

	/**
	 * @return the serial
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * @param serial the serial to set
	 */
	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * @return the book
	 */
	public String getBook() {
		return book;
	}

	/**
	 * @param book the book to set
	 */
	public void setBook(String book) {
		this.book = book;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the created
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * @param created the created to set
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the style
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * @param style the style to set
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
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
