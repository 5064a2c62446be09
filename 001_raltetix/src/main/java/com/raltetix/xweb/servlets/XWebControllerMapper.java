/*
 * Forwards a legacy action request to a path built from its "action" parameter; GET and POST take
 * the same route. A missing action, or one containing "..", a backslash, or WEB-INF or META-INF in
 * any letter case, ends the request with a ServletException. The target is "/" + action + "." +
 * the last segment of the servlet path + "?" + the original query string. Each forward is logged
 * as a warning with the Referer header.
 */
package com.raltetix.xweb.servlets;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class XWebControllerMapper extends HttpServlet 
{
	
	private static Logger logger = Logger.getLogger(XWebControllerMapper.class.getName());
	
	
  public XWebControllerMapper()
  {
  }

  public void init() throws ServletException
  {
  	logger.info("XWebControllerMapper init...");
  }
  
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    this.doPost(request, response);
  }

  public void doPost
  (HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
		String action = request.getParameter("action");
		if(action == null)
		{
			logger.error("Nome della action da mappare non fornito. Impossibile continuare.");
			throw new ServletException("<h1>Nome della action da mappare non fornito.</h1>");
		}
		String actionUpper = action.toUpperCase();
		if(action.indexOf("..") >= 0 || action.indexOf('\\') >= 0
			|| actionUpper.indexOf("WEB-INF") >= 0 || actionUpper.indexOf("META-INF") >= 0)
		{
			logger.error("Nome della action da mappare non valido. Impossibile continuare.");
			throw new ServletException("<h1>Nome della action da mappare non valido.</h1>");
		}
		StringBuffer mapped = new StringBuffer();
		mapped.append("/");
		mapped.append(action);
		mapped.append(".");
		// For servlet path "/legacy/do", action "login" and query "action=login&id=3", the text
		// after the last slash is "do", so the target is "/login.do?action=login&id=3".
		mapped.append(request.getServletPath().substring( request.getServletPath().lastIndexOf('/') + 1));
		mapped.append("?");
		// If the request has no query string, StringBuffer appends the text "null".
		mapped.append(request.getQueryString());
		logger.warn("Deprecated Action name " + 
				request.getServletPath() + "?" + request.getQueryString() + 
			" called from " +
			request.getHeader("Referer") + " mapped as " + 
			mapped.toString());
		// The forward keeps the same request and response, so the target sees the original
		// parameters.
		RequestDispatcher dispatcher = request.getRequestDispatcher(mapped.toString());
		dispatcher.forward(request, response);
  }
	
	public void destroy()
	{
		logger.info("XWebControllerMapper destroy...");
	}
}
