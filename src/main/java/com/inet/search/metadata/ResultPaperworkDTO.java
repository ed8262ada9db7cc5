package com.inet.search.metadata;

import java.util.Date;

/**
 * A paperwork document found by a search.
 */
public class ResultPaperworkDTO extends ResultBaseDTO {

	/**
	 * Changing this value breaks reading results serialized with the old one.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This class has no author, firm1, firm2, serial, code or language field, so those values
	 * cannot be carried in a result.
	 */
	private String subject;
	private String category;
	/**
	 * Stored as given, not copied; it may be null.
	 */
	private Date created;
	private String style;
	private String type;
	private String book;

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
}
