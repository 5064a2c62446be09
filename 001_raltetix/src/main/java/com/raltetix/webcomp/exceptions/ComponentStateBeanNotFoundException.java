package com.raltetix.webcomp.exceptions;

/**
 * Thrown when no state bean is held for a component id.
 */
public class ComponentStateBeanNotFoundException extends Exception {

	private static final long serialVersionUID = 4419137362785094371L;

	public ComponentStateBeanNotFoundException(String message) {
		super(message);
	}
}
