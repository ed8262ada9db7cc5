package com.inet.base.ejb.exception;

/**
 * General checked exception of the business beans with a nested exception.
 */
public class EJBException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The only constructor, so every instance has a message and a cause.
	 */
	public EJBException(String message, Throwable cause) {
		super(message, cause);
	}
}
