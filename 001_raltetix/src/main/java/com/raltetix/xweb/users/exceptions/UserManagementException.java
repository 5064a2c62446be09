/*
 * Base exception for user-management errors tied to a domain; every constructor stores the domain
 * and getMessage puts it before the message.
 */
package com.raltetix.xweb.users.exceptions;

/**
 * E' l'eccezione emessa nel caso di errori durante la gestione degli utenti di un dominio
 */
public class UserManagementException extends Exception {

	private static final long serialVersionUID = 4111447409619731968L;
	
	private String domain_;
	
	/**
	 * This form calls Exception's no-argument constructor, so message and cause stay null.
	 */
	public UserManagementException(String domain) {
		this.domain_=domain;
	}

	public UserManagementException(String domain,String message, Throwable cause) {
		super(message, cause);
		this.domain_=domain;
	}

	public UserManagementException(String domain,String message) {
		super(message);
		this.domain_=domain;
	}

	public UserManagementException(String domain,Throwable cause) {
		super(cause);
		this.domain_=domain;
	}
	@Override
	public String getMessage() {
		// A null domain or message appears as the text null, because StringBuffer appends it that
		// way.
		StringBuffer message = new StringBuffer();
		message.append("User domain: '");
		message.append(domain_);
		message.append("'\n");
		message.append(super.getMessage());
		return message.toString();
	}

}
