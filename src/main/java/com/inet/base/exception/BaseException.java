package com.inet.base.exception;

/**
 * Checked base exception of the services; it carries a message, a cause or both.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Message and cause both stay null.
	 */
	public BaseException() {
		super();
	}

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, Throwable takes the cause's toString as the message.
	 */
	public BaseException(Throwable cause) {
		super(cause);
	}
}
