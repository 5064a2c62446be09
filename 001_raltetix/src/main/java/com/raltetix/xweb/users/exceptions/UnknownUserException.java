/*
 * Reports a user id not found in a domain, adding the id to the domain-prefixed message built by
 * UserManagementException.
 */
package com.raltetix.xweb.users.exceptions;

/**
 * E' l'eccezione emessa nel caso l'utente indicato non esista nel dominio
 */
public class UnknownUserException extends UserManagementException {

	private static final long serialVersionUID = 58107550471545693L;
	
	private String userId_;
	

	public UnknownUserException(String userId,String domain) {
		super(domain);
		this.userId_=userId;
	}

	public UnknownUserException(String userId,String domain, String message, Throwable cause) {
		super(domain, message, cause);
		this.userId_=userId;
	}

	public UnknownUserException(String userId,String domain, String message) {
		super(domain, message);
		this.userId_=userId;
	}

	public UnknownUserException(String userId,String domain, Throwable cause) {
		super(domain, cause);
		this.userId_=userId;
	}
	
	@Override
	public String getMessage() {
		// For domain "d", message "m" and user "u" the result is "User domain: 'd'\nm user: 'u'";
		// with no message the middle reads null.
		StringBuffer message = new StringBuffer();
		message.append(super.getMessage());
		message.append(" user: '");
		message.append(userId_);
		message.append("'");
		return message.toString();
	}
}
