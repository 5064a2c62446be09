/*
 * Checked exception for menu item problems; its four constructors pass message and cause straight
 * to Exception without adding behaviour.
 */
package com.raltetix.xweb.xmenu.exception;

public class InvalidMenuItemException extends Exception {

	private static final long serialVersionUID = 5250058966632803845L;

	public InvalidMenuItemException() {
		super();
	}

	public InvalidMenuItemException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidMenuItemException(String message) {
		super(message);
	}

	public InvalidMenuItemException(Throwable cause) {
		super(cause);
	}

	
	
}
