package com.inet.base.logging;

import org.apache.log4j.Logger;

/**
 * Logger of the services, writing through log4j.
 */
public class INetLogger {

	private final Logger logger;

	private INetLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @param clazz the class that logs
	 * @return the logger named after the class
	 */
	public static INetLogger getLogger(Class<?> clazz) {
		// Returns a new wrapper on each call, but log4j hands back the same Logger for the same
		// class.
		return new INetLogger(Logger.getLogger(clazz));
	}

	public void error(String message, Throwable th) {
		logger.error(message, th);
	}

	/**
	 * Logs at log4j's WARN level.
	 */
	public void warning(String message, Throwable th) {
		logger.warn(message, th);
	}

	/**
	 * Check this before building an expensive debug message.
	 */
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String message) {
		logger.debug(message);
	}
}
