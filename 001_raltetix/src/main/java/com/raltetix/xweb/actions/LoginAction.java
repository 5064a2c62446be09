package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Sends the user to the login page with an error message. It also passes the current URL as
 * origURL, so the user can come back after logging in.
 */
public class LoginAction extends Action {

    private static final Logger logger_ = Logger.getLogger(LoginAction.class.getName());
    
	private String redirectPage_ = "";
	
	public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	    // store original URL, so we can redirect back from it
		String origURL = request.getRequestURL().toString();
		String queryString = request.getQueryString();
		// The query string is added so origURL reproduces the full request, parameters included.
		if (queryString != null)
			origURL = origURL + "?" + queryString;

		UrlHelper urlhelper = new UrlHelper( redirectPage_);
		urlhelper.appendParam("origURL", origURL);
		urlhelper.appendParam("errMsg", "E' necessario eseguire il login");
		
		super.forward(urlhelper.getUrl(), request, response);
	}
	
    /**
     * custom initialization from tag: this will be called whenener a login action
     * with an init tag is invoked.
     */
    public void init(Element e) {
        try {
            setActionName(XMLConfigurator.getParam(e, "name"));
            // Without a configured page, "/xweb-res/index.xwb" is used.
            redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/index.xwb");
        } catch(Exception ex) {
            // Init errors are only logged, and the action keeps its defaults.
            logger_.fatal("Error creating the action table.",ex);
        }
    }
}
