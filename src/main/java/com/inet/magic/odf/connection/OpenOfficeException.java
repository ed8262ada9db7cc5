package com.inet.magic.odf.connection;

/**
 * The Class OpenOfficeException. Exception during processing of the document OpenOffice
 */
public class OpenOfficeException extends RuntimeException {

	/**
	 * Unchecked, so it can be thrown from the connection interface methods without appearing in
	 * their throws clauses.
	 */
	private static final long serialVersionUID = 6834823072711306131L;

	/**
	 * Instantiates a new open office exception.
	 * 
	 * @param message
	 *            the message
	 */
	public OpenOfficeException(String message) {
		// Use when there is no underlying cause; the other constructor keeps the cause for stack
		// traces.
		super(message);
	}

	/**
	 * Instantiates a new open office exception.
	 * 
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public OpenOfficeException(String message, Throwable cause) {
		super(message, cause);
	}

}
