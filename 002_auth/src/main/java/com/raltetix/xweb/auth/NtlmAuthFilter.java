package com.raltetix.xweb.auth;

import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.http.NtlmHttpFilter;
import jcifs.smb.NtlmPasswordAuthentication;

import org.apache.commons.lang.StringUtils;

/**
 * Filtro che negozia le credenziali NTLM del client e, se l'utente non e'
 * ancora autenticato, le passa come attributi della request al filtro
 * di autenticazione.
 */
public class NtlmAuthFilter extends NtlmHttpFilter {
	
	/**
	 * This is compared with the full request URI, including the context path, so it must match it
	 * exactly.
	 */
	private String exceptionPage_ = "/xweb/login.xwb";
	
	public void init(final FilterConfig filterConfig)
							throws ServletException {
		super.init(filterConfig);
	}
	
	public void doFilter(final ServletRequest request,
				 final ServletResponse response,
				 final FilterChain chain) throws IOException, ServletException {
		
		final HttpServletRequest req = (HttpServletRequest) request;
		final HttpServletResponse resp = (HttpServletResponse) response;
		
	    // The negotiation may answer the request itself, for example with an NTLM challenge.
	    final NtlmPasswordAuthentication ntlm = negotiate(req, resp, false);
	    if (response.isCommitted()) {
	    	// la negoziazione ha gia' inviato la risposta
	    	return;
	    }
	    
	    User user = (User)req.getSession().getAttribute("LOGGED_USER");
	    
	    // le credenziali NTLM non si usano sulla pagina di login ne' durante un login da form
	    if (!(user instanceof LoggedUser) && (!req.getRequestURI().equals(exceptionPage_)) &&
	    	    (StringUtils.isEmpty(req.getParameter("j_username"))) &&
	    	    (ntlm != null)) {
	    	// These attributes make AuthenticationAndAuthorizationFilter log this user in without
	    	// a password, so this filter must run before it.
	    	request.setAttribute(AuthenticationAndAuthorizationFilter.ALREADY_AUTH_USERNAME_PARAM, ntlm.getUsername());
	    	request.setAttribute(AuthenticationAndAuthorizationFilter.ALREADY_AUTH_DOMAIN_PARAM, ntlm.getDomain());
	    }
		
		chain.doFilter(request, response);
	}
}
