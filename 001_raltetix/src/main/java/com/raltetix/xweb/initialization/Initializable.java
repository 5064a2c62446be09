package com.raltetix.xweb.initialization;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

import com.raltetix.utils.configuration.ConfigurationException;

/**
 * A component of the start configuration: initialized at the web application's start
 * with its configuration element, terminated at its end.
 */
public interface Initializable {
	public void init(Element element, ServletContext context) throws ConfigurationException;

	public void terminate(ServletContext context) throws Exception;
}
