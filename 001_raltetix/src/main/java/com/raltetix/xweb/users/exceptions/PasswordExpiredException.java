/*
 * Authentication failure that carries the date a password expired, set by every constructor, and
 * an optional domain that no constructor fills and only setDomain sets.
 */
package com.raltetix.xweb.users.exceptions;

import com.raltetix.xweb.auth.AuthenticationException;

import java.util.Date;

/**
 * Invia una eccezione se la password dell'utente è scaduta, memorizza inoltre la data di scadenza della password
 */
public class PasswordExpiredException extends AuthenticationException {

	private static final long serialVersionUID = 7854362854785L;
	
	private Date expirationDate_;
	/**
	 * Stays null until setDomain is called.
	 */
	private String domain_;

	public PasswordExpiredException(Date expirationDate) {
		super();
		this.expirationDate_=expirationDate;
	}

	public PasswordExpiredException(String message, Throwable cause,Date expirationDate) {
		super(message, cause);
		this.expirationDate_=expirationDate;
	}

	public PasswordExpiredException(String message,Date expirationDate) {
		super(message);
		this.expirationDate_=expirationDate;
	}

	public PasswordExpiredException(Throwable cause, Date expirationDate) {
		super(cause);
		this.expirationDate_=expirationDate;
	}


	/**
	 * Returns the same Date object that was passed in, not a copy, so later changes to it show
	 * here.
	 */
	public Date getExpirationDate() {
		return expirationDate_;
	}


	public void setExpirationDate(Date expirationDate) {
		this.expirationDate_ = expirationDate;
	}
	
	public String getDomain() {
		return domain_;
	}
	
	public void setDomain(String domain) {
		this.domain_ = domain;
	}

}
