package com.raltetix.xweb.users.exceptions;

/**
 * E' l'eccezione emessa quando una nuova password non rispetta le regole o la password corrente
 * e' errata; il messaggio e' mostrato all'utente
 */
public class InvalidPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPasswordException(String message) {
		super(message);
	}
}
