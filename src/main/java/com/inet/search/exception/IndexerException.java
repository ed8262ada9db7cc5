/*
 * Checked exception for indexing failures; it extends Exception directly and offers the usual
 * message and cause constructors.
 */
package com.inet.search.exception;

public class IndexerException extends Exception {

	private static final long serialVersionUID = 4236636416637307304L;

	public IndexerException() {
		super();
	}

	public IndexerException(String message) {
		super(message);
	}

	public IndexerException(Throwable cause) {
		super(cause);
	}

	public IndexerException(String message, Throwable cause) {
		super(message, cause);
	}

}
