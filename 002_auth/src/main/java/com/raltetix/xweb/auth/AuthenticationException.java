package com.raltetix.xweb.auth;

/**
 * E' l'eccezione emessa quando le credenziali di un utente non sono valide o l'autenticazione non
 * puo' essere completata
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(Throwable cause) {
		super(cause);
	}
}
