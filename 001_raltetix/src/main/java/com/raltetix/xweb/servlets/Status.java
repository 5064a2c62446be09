/*
 * Writes a diagnostic HTML page about the running application: server and servlet API version,
 * context init parameters and attributes, session attributes, request properties, headers,
 * cookies, parameters and request attributes. doPost forwards to doGet, which builds the page in
 * one pass with a heading and a definition list per section. Viewing the page creates an HTTP
 * session if the client has none, because every context lookup goes through request.getSession().
 */
package com.raltetix.xweb.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * This is a general servlet for monitoring, it allows the developer
 * see some important status parameters about the web application.
 */
@SuppressWarnings({ "unused", "rawtypes", "deprecation" })
public class Status extends HttpServlet{
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		// The content type is set before getWriter is called, so it applies to the writer
		// returned.
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		// Print the HTML header
        out.println("<!doctype html public \"-//w3c//dtd html 3.2//en\">");
        out.println("<html>");
        out.println("<head>");
        out.println("<style type=\"text/css\">");
        out.println("\th1 {font-size: medium; margin: 0 0 0 0; text-align: left; }");
        out.println("\tdt {line-height: 2.0em; }");
        out.println("\tdd {font-weight: normal; line-height: 1.2em; }");
        out.println("\tdt,b  {font-weight: bold }");
        out.println("\th1,dt,dd,li,b {font-family: Courier New, Courier, monospace; }");
        out.println("</style>");
        out.println("</head>");
        out.println("<body>");


		//Servlet Context Information
		out.println("<hr/>");
		out.println("<h1>SERVER INFO</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		
		out.println("\t<dt>APPLICATION SERVER</dt>");
		// The servlet context is reached through the session, which creates one for a client that
		// has none.
		out.println("\t<dd>" + request.getSession().getServletContext().getServerInfo() + "</dd>");

		out.println("\t<dt>JAVA SERVLET API</dt>");
		// Major and minor numbers are joined with a dot, for example 3 and 0 give "3.0".
		out.println("\t<dd>" + request.getSession().getServletContext().getMajorVersion() + "." +
				request.getSession().getServletContext().getMinorVersion() + "</dd>");

		out.println("</dl>");
		
		//Context init Params information
		out.println("<hr/>");
		out.println("<h1>CONTEXT INIT PARAMETERS</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		// Each context init parameter becomes a dt name and dd value pair; these names and values
		// are written without HTML escaping.
		Enumeration names = request.getSession().getServletContext().getInitParameterNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			out.println("\t<dt>" + name + "</dt>");
			out.println("\t<dd>" + request.getSession().getServletContext().getInitParameter(name) + "</dd>");
		}
		out.println("</dl>");

		//Context Parameters information
		out.println("<hr/>");
		out.println("<h1>CONTEXT PARAMETERS</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		// Attribute values print through their toString(), so the text shown depends on each
		// attribute's class.
		names = request.getSession().getServletContext().getAttributeNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			out.println("\t<dt>" + name + "</dt>");
			out.println("\t<dd>" + request.getSession().getServletContext().getAttribute(name) + "</dd>");
		}
		out.println("</dl>");
		
		//Session information
		out.println("<hr/>");
		out.println("<h1>SESSION OBJECTS</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		// Attributes of the current session; the list is empty when getSession() has just created
		// it.
		names = request.getSession().getAttributeNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			out.println("\t<dt>" + name + "</dt>");
			out.println("\t<dd>" + request.getSession().getAttribute(name) + "</dd>");
		}
		out.println("</dl>");
		
		//Request information
		out.println("<hr/>");
		out.println("<h1>REQUEST INFO</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		out.println("\t<dt>AuthType</dt>");
		out.println("\t<dd>" + request.getAuthType() + "</dd>");
		out.println("\t<dt>CharacterEncoding</dt>");
		out.println("\t<dd>" + request.getCharacterEncoding() + "</dd>");
		out.println("\t<dt>Class</dt>");
		out.println("\t<dd>" + request.getClass() + "</dd>");
		out.println("\t<dt>ContentLength</dt>");
		out.println("\t<dd>" + request.getContentLength() + "</dd>");
		out.println("\t<dt>ContentType</dt>");
		out.println("\t<dd>" + request.getContentType() + "</dd>");
		out.println("\t<dt>ContextPath</dt>");
		// The &nbsp; keeps the entry visible when the application runs at the root and the context
		// path is empty.
		out.println("\t<dd>" + request.getContextPath() + "&nbsp;</dd>");
		out.println("\t<dt>Locale</dt>");
		out.println("\t<dd>" + request.getLocale() + "</dd>");
		out.println("\t<dt>Method</dt>");
		out.println("\t<dd>" + request.getMethod() + "</dd>");
		out.println("\t<dt>ParameterMap</dt>");
		// The parameter map and the query string are HTML-escaped before printing; String.valueOf
		// turns a null map into the text "null".
		out.println("\t<dd>" + StringEscapeUtils.escapeHtml(String.valueOf(request.getParameterMap())) + "</dd>");
		out.println("\t<dt>PathInfo</dt>");
		out.println("\t<dd>" + request.getPathInfo() + "</dd>");
		out.println("\t<dt>PathTranslated</dt>");
		out.println("\t<dd>" + request.getPathTranslated() + "</dd>");
		out.println("\t<dt>Protocol</dt>");
		out.println("\t<dd>" + request.getProtocol() + "</dd>");
		out.println("\t<dt>QueryString</dt>");
		// escapeHtml passes a null query string through, so a request without one prints "null".
		out.println("\t<dd>" + StringEscapeUtils.escapeHtml(request.getQueryString()) + "</dd>");
		out.println("\t<dt>RemoteAddr</dt>");
		out.println("\t<dd>" + request.getRemoteAddr() + "</dd>");
		out.println("\t<dt>RemoteHost</dt>");
		out.println("\t<dd>" + request.getRemoteHost() + "</dd>");
		out.println("\t<dt>RemoteUser</dt>");
		out.println("\t<dd>" + request.getRemoteUser() + "</dd>");
		out.println("\t<dt>RequestedSessionId</dt>");
		out.println("\t<dd>" + request.getRequestedSessionId() + "</dd>");
		out.println("\t<dt>RequestedSessionIdFromCookie</dt>");
		out.println("\t<dd>" + request.isRequestedSessionIdFromCookie() + "</dd>");
		out.println("\t<dt>RequestedSessionIdFromURL</dt>");
		out.println("\t<dd>" + request.isRequestedSessionIdFromURL() + "</dd>");
		out.println("\t<dt>RequestedSessionIdValid</dt>");
		out.println("\t<dd>" + request.isRequestedSessionIdValid() + "</dd>");
		out.println("\t<dt>RequestURI</dt>");
		out.println("\t<dd>" + request.getRequestURI() + "</dd>");
		out.println("\t<dt>RequestURL</dt>");
		out.println("\t<dd>" + request.getRequestURL() + "</dd>");
		out.println("\t<dt>Scheme</dt>");
		out.println("\t<dd>" + request.getScheme() + "</dd>");
		out.println("\t<dt>Secure</dt>");
		out.println("\t<dd>" + request.isSecure() + "</dd>");
		out.println("\t<dt>ServerName</dt>");
		out.println("\t<dd>" + request.getServerName() + "</dd>");
		out.println("\t<dt>ServerPort</dt>");
		out.println("\t<dd>" + request.getServerPort() + "</dd>");
		out.println("\t<dt>ServletPath</dt>");
		out.println("\t<dd>" + request.getServletPath() + "</dd>");
		out.println("\t<dt>UserPrincipal</dt>");
		out.println("\t<dd>" + request.getUserPrincipal() + "</dd>");
		out.println("</dl>");

		//Request headers
		out.println("<hr/>");
		out.println("<h1>REQUEST HEADERS</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		// Only the first value of each header is shown, as returned by getHeader.
		names = request.getHeaderNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			out.println("\t<dt>" + name + "</dt>");
			out.println("\t<dd>" + request.getHeader(name) + "</dd>");
		}
		out.println("</dl>");
		
		//Request Cookies
		out.println("<hr/>");
		out.println("<h1>REQUEST COOKIES</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		// getCookies returns null when the request carries no cookies, so this section is then
		// left empty.
		Cookie[] cookies = request.getCookies();
		if ( cookies != null ){
			for(int i=0; i<cookies.length; i++){
				Cookie cookie = cookies[i];
				out.println("\t<dt>" + cookie.getName() + "</dt>");
				out.print("\t<dd>");
				out.print("Value: " + cookie.getValue());
				out.print(", Comment: " + cookie.getComment());
				out.print(", Domain: " + cookie.getDomain());
				out.print(", MaxAge: " + cookie.getMaxAge());
				out.print(", Path: " + cookie.getPath());
				out.print(", Secure: " + cookie.getSecure());
				out.print(", Version: " + cookie.getVersion());
				out.println("</dd>");
			}
		}
		out.println("</dl>");

		//Request Parameters
		out.println("<hr/>");
		out.println("<h1>REQUEST PARAMETERS</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		names = request.getParameterNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			// Request parameter names and values are escaped; a parameter with several values
			// prints as one bracketed list built by arrayToString.
			out.println("\t<dt>" + StringEscapeUtils.escapeHtml(name) + "</dt>");
			out.println("\t<dd>" + StringEscapeUtils.escapeHtml(arrayToString(request.getParameterValues(name))) + "</dd>");
		}
		out.println("</dl>");

		//Request attributes information
		out.println("<hr/>");
		out.println("<h1>REQUEST ATTRIBUTES</h1>");
		out.println("<hr/>");
		out.println("<dl>");
		// Request attributes set earlier while handling this same request.
		names = request.getAttributeNames();
		while(names.hasMoreElements()){
			String name = (String)names.nextElement();
			out.println("\t<dt>" + name + "</dt>");
			out.println("\t<dd>" + request.getAttribute(name) + "</dd>");
		}
		out.println("</dl>");

		out.println("<br/>");
		out.println("<br/>");
		out.println("<br/>");
		out.println("<br/>");
    }
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// POST shows the same page as GET.
		doGet(request,response);
	}
	
	// Joins values with commas inside brackets: {"a","b"} gives "[a,b]" and an empty array gives
	// "[]"; a null element appears as "null".
	private String arrayToString(String[] values){
		StringBuffer description = new StringBuffer();
		description.append("[");
		for(int i=0; i<values.length; i++){
			if(i>0) description.append(",");
			description.append( values[i] );
		}
		description.append("]");
		return description.toString();
	}
	
}
