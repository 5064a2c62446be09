/*
 * Contract for a policy bound to an area of URLs by AuthenticationPoliciesManager, which creates
 * it with a no-argument constructor and calls init with its configuration element. The
 * authentication filter asks it for the anonymous user and passes it each newly loaded logged
 * user. It also lets it write the response for failed logins and denied access.
 */
package com.raltetix.xweb.auth;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.users.AnonimousUser;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public interface AuthenticationPolicy extends Serializable {
	
	public void init(Element element) throws ConfigurationException;
	
	public void terminate();
	
	public AnonimousUser createAnonimousUser();
	
	/**
	 * May return a replacement for the given user; the returned object is the one stored in the
	 * session.
	 */
	public LoggedUser setupLoggedUser(LoggedUser user, HttpServletRequest request);
	
	public void manageAuthenticationError(
			AuthenticationException exc,
			HttpServletRequest req,
			HttpServletResponse resp,
			String username,
			String domain) throws ServletException, IOException;
	
	public void manageNotAuthorized(
			User user, HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException;
	
	public void manageLogout(
			User user, HttpServletRequest req, HttpServletResponse resp)
		throws IOException;
	
	public String getName();
}
