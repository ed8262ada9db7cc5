/*
 * Error type for header handling, built on BaseException; the index handlers catch it from the
 * header builders and rethrow it as DocumentHandlerException.
 */
package com.inet.search.handler;

import com.inet.base.exception.BaseException;

public class HeaderHandlerException extends BaseException {

	private static final long serialVersionUID = -1458132114148523229L;

	public HeaderHandlerException() {
		super();
	}

	public HeaderHandlerException(String message) {
		super(message);
	}

	public HeaderHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

	public HeaderHandlerException(Throwable cause) {
		super(cause);
	}
	
	

}
