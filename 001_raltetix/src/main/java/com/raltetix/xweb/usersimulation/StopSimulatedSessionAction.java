/*
 * Ends an impersonation: restores the real session attributes, drops the stored simulated ones,
 * and redirects to the page saved when the simulation started, or to /homepage if none was saved.
 */
package com.raltetix.xweb.usersimulation;

import com.raltetix.xweb.actions.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class StopSimulatedSessionAction extends Action
{
    private static final Logger logger_ =
        Logger.getLogger(StopSimulatedSessionAction.class.getName());

    public void perform(HttpServletRequest request, HttpServletResponse response)
                 throws IOException, ServletException
    {
        SimulatedSessionManager sessionManager =
                        new SimulatedSessionManager(request.getSession());
    
        sessionManager.stopSimulating();
        logger_.info("Simulated session terminated" );
        
        // Read only after stopSimulating, since returnToPage lives in the saved real attributes
        // and is visible again only once they are restored.
        String returnToPage = (String)request.getSession().getAttribute("returnToPage");
        if  ( returnToPage == null )
        {
            returnToPage = "/homepage";
        }
        super.redirect(returnToPage, request, response);
    }

    public void init(Element e)
    {
    }
}
