package com.raltetix.xweb.exceptions;

/**
 * 
 * Exception throw when using getDebug() and debugLevel is less than the one
 * specified by the parameter.
 * 
 * 
 */

public class DebugLevelException extends Exception {

	private static final long serialVersionUID = 4641060678990493875L;

	/**
	 * Every constructor only delegates to Exception, so message and cause behave as in the
	 * standard Java exception.
	 */
	public DebugLevelException() {
		super();

	}

	/**
	 * @param message
	 * @param cause
	 */
	public DebugLevelException(String message, Throwable cause) {
		super(message, cause);

	}

	/**
	 * @param message
	 */
	public DebugLevelException(String message) {
		super(message);

	}

	/**
	 * @param cause
	 */
	public DebugLevelException(Throwable cause) {
		super(cause);

	}

}
