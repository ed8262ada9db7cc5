/*
 * Error raised by DocumentHandler implementations; the mail and paperwork handlers wrap
 * header-building and header-reading failures in it.
 */
package com.inet.search.handler;

import com.inet.base.exception.BaseException;

public class DocumentHandlerException extends BaseException {

	private static final long serialVersionUID = -5691167194689431949L;

	public DocumentHandlerException() {
		super();
	}

	public DocumentHandlerException(String message) {
		super(message);
	}

	public DocumentHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DocumentHandlerException(Throwable cause) {
		super(cause);
	}
	
	

}
