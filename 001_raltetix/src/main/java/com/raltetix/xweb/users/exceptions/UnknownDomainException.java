package com.raltetix.xweb.users.exceptions;

/**
 * E' l'eccezione emessa nel caso l'utente tenti di collegarsi al sistema tramite un dominio
 * che non esite nel sistema
 */
public class UnknownDomainException extends UserManagementException {

	private static final long serialVersionUID = 581075504793L;

	public UnknownDomainException(String domain) {
		super(domain);
	}

	public UnknownDomainException(String domain, String message, Throwable cause) {
		super(domain, message, cause);
	}

	public UnknownDomainException(String domain, String message) {
		super(domain, message);
	}

	public UnknownDomainException(String domain, Throwable cause) {
		super(domain, cause);
	}
}
