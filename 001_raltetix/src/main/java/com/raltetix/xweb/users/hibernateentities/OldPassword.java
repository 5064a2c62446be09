/*
 * Holds a past password and the time it was recorded; HibernateUser keeps a list of these.
 */
package com.raltetix.xweb.users.hibernateentities;

import java.io.Serializable;
import java.util.Date;

/**
 * Vecchia password dell'utente
 */
public class OldPassword implements Serializable {

	private static final long serialVersionUID = 844615453464L;
	private String password_;
	private Date timestamp_;
	
	
	/**
	 * Leaves both fields null until the setters are called.
	 */
	public OldPassword() {
	
	}
	
	public OldPassword(String password,Date timestamp) {

		this.password_=password;
		this.timestamp_=timestamp;
	}

	public String getPassword() {
		return password_;
	}



	public void setPassword(String password) {
		this.password_ = password;
	}



	public Date getTimestamp() {
		return timestamp_;
	}



	public void setTimestamp(Date timestamp) {
		this.timestamp_ = timestamp;
	}
	
	/**
	 * Returns the stored password text itself.
	 */
	@Override
	public String toString() {
		return password_;
	}
	
}
