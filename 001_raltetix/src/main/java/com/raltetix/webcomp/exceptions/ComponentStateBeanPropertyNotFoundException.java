package com.raltetix.webcomp.exceptions;

/**
 * Thrown when a state bean property cannot be read or set.
 */
public class ComponentStateBeanPropertyNotFoundException extends Exception {

	private static final long serialVersionUID = -2683461046237759840L;

	public ComponentStateBeanPropertyNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
