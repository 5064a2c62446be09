/*
 * Ends the user's HTTP session and redirects to a configured page, "/" by default.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class LogoutAction extends Action {

    private static final Logger logger_ = Logger.getLogger(LogoutAction.class.getName());
    
    private String redirectPage_ = "";
    
    
	public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	    // getSession() creates a session if none exists, so invalidate always has one to end.
	    HttpSession session = request.getSession();
	    session.invalidate();
	        
	    UrlHelper urlhelper = new UrlHelper( redirectPage_ );
		super.redirect(urlhelper.getUrl(), request, response);
    
	}

    public void init( Element e )
    {
        try
        {
            setActionName( XMLConfigurator.getParam(e, "name") );
            redirectPage_ = XMLConfigurator.getParam(e, "page", "/");
        }
        catch(Exception ex)
        {
            // If configuration fails, the error is only logged and redirectPage_ keeps its initial
            // empty value.
            logger_.fatal("Error creating the action table.",ex);
        }
    }

}
