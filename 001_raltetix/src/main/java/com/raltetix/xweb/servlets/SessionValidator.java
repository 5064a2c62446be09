/*
 * Lets a request through only when the session holds a LOGGED_USER attribute and the session id
 * sent by the client is still valid. Otherwise it redirects to the address
 * HttpUtils.addContextPath builds from "/welcome". Each failing check is logged first as a
 * warning.
 */
package com.raltetix.xweb.servlets;

import com.raltetix.webcomp.utils.HttpUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This filter is in charge to verify if the user is logged in
 * and redirect him to other URL if the session is not valid.
 */
public class SessionValidator implements Filter {
	FilterConfig filterConfig_ = null;
	private static final Logger logger_ = Logger.getLogger(SessionValidator.class.getName());

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig_ = filterConfig;
	}
	
	public void doFilter(ServletRequest request, 
		ServletResponse response, 
		FilterChain chain)
	      throws IOException, ServletException 
    {
		logger_.debug("Applying " + this.getClass().getName() + " filter");
	  	((HttpServletRequest)request).getRequestURI();
	  	
	    HttpServletRequest httpReq = (HttpServletRequest)request;
	    
	    
	    // A null principal is only logged; it does not block the request.
	    if(httpReq.getUserPrincipal()== null){
	    	logger_.warn("User Principal is null");
	    }
	    if(! httpReq.isRequestedSessionIdValid()){
	    	logger_.warn("session is not valid");
	    }
	    // getSession() creates a session when none exists, so the session here is never null; a
	    // new session has no LOGGED_USER and is redirected.
	    if(httpReq.getSession().getAttribute("LOGGED_USER")==null){
	    	logger_.warn("LOGGED_USER is null");
	    }
	    
	    // Both conditions must hold; on the redirect branch the chain is not called.
	    if (httpReq.getSession().getAttribute("LOGGED_USER") !=null && httpReq.isRequestedSessionIdValid()) {
	      chain.doFilter(request, response);
	    } else {
	      ((HttpServletResponse)response).sendRedirect(HttpUtils.addContextPath("/welcome", (HttpServletRequest)request));
	  		return;
	    }
    }

	public void destroy(){
	}
}
