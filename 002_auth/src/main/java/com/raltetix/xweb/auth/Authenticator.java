/*
 * Checks a username and password for a request; a rejection comes as false or as an
 * AuthenticationException.
 */
package com.raltetix.xweb.auth;

import javax.servlet.http.HttpServletRequest;

public interface Authenticator {
	
	public boolean authenticate(HttpServletRequest request, String username, String password)
	  	throws AuthenticationException;
}
