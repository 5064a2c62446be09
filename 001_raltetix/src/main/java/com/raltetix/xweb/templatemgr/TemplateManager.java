package com.raltetix.xweb.templatemgr;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public interface TemplateManager {
	/**
	 * Initializes the component. 
	 * @param element  The element representing the component's configuration found 
	 * 	inside the config file.
	 */
	public void init(Element element);
	
	/**
	 * When invoked in the context of a JSP, it returns the path 
	 * to the template page which has to contain what is output 
	 * on the page itself via <templ:include page="...."/>.
	 */
	public String getTemplate(HttpServletRequest request);
}
