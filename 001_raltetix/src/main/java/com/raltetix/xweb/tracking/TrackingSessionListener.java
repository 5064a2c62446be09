/*
 * Reacts to servlet session teardown by passing the ending session to the TrackingInfoManager
 * stored in the servlet context, when one is registered, and logs the user that was attached to
 * it.
 */
package com.raltetix.xweb.tracking;

import com.raltetix.xweb.users.User;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class TrackingSessionListener  implements HttpSessionListener
{
    private static final Logger logger_ = Logger.getLogger(TrackingSessionListener.class);
    
    public void sessionCreated(HttpSessionEvent event)
    {
    }
    
    public void sessionDestroyed(HttpSessionEvent event)
    {
        
        HttpSession session = event.getSession();
        TrackingInfoManager manager = (TrackingInfoManager)session.getServletContext().getAttribute("TrackingInfoManager");
        
        if(manager != null)
            manager.terminateSession(session);
        
        // The guard skips the attribute lookup and message building when debug logging is off.
        if(logger_.isDebugEnabled())
        {
            User loggedUser = (User)session.getAttribute("LOGGED_USER");
            logger_.debug("session terminated, logged user was: " + loggedUser);
        }
    }
}
