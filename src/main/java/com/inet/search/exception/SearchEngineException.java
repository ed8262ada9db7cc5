/*
 * Search engine failure type built on the project's BaseException; its constructors only pass a
 * message and cause up to it.
 */
package com.inet.search.exception;

import com.inet.base.exception.BaseException;

public class SearchEngineException extends BaseException {

	private static final long serialVersionUID = -7329854035913977536L;

	public SearchEngineException() {
		super();
	}

	public SearchEngineException(String message) {
		super(message);
	}

	public SearchEngineException(String message, Throwable cause) {
		super(message, cause);
	}

	public SearchEngineException(Throwable cause) {
		super(cause);
	}

}
