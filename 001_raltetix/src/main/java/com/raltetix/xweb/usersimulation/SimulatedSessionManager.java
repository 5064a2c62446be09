package com.raltetix.xweb.usersimulation;

import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * This class manage the simulated session functionality of the framework. 
 * <br/>
 * <br/>
 * To simulate another user the simulation session mechanism is used.<br/>
 * Here is the <b>concept of operation</b>:<br/>
 * When a user use the "Simulate user tool", the real session attributes are
 * saved in a different map and the simulated user session attributes are
 * loaded in the session.<br/>
 * In order to be able to cancel the simulation the session attributes of 
 * the real session are not deleted but saved in the REAL_SESSION 
 * attribute of the session.<br/>
 * When the user stop the simulation or when he want to perform an 
 * operation against the real user the real session attributes are
 * loaded back from the REAL_SESSION attribute, and the simulated session
 * attributes are saved in the SIMULATED_SESSION attribute.<br/>
 *  
 */
public class SimulatedSessionManager
{
    public static final String SIMULATED_SESSION_ATTRIBUTES =
        "SIMULATED_SESSION";

    public static final String REAL_SESSION_ATTRIBUTES =
        "REAL_SESSION"; // A flag attribute that contain only the hashtable of the real session's attributes

    private HttpSession session_;

    public SimulatedSessionManager(HttpSession session)
    {
        session_ = session;
    }

    public boolean isSimulating()
    {
        if (session_.getAttribute(SIMULATED_SESSION_ATTRIBUTES) == null
                && session_.getAttribute(REAL_SESSION_ATTRIBUTES) == null)
        {
            return false;
        }
        return true;
    }

    public boolean isSimulationModeOn()
    {
        if (session_.getAttribute(REAL_SESSION_ATTRIBUTES) != null)
        {
            return true;
        }
        return false;
    }

    public void startSimulating(User user)
    {
        Hashtable simulatedSessionAttributes = new Hashtable();

        if ( user != null )
        {
          simulatedSessionAttributes.put("LOGGED_USER", user);
          if ( user instanceof LoggedUser )
          {
              LoggedUser loggedUser = (LoggedUser)user;
              simulatedSessionAttributes.put("javax.servlet.jsp.jstl.fmt.locale.session", loggedUser.getLocale());
          }
        }

        session_.setAttribute(
            SIMULATED_SESSION_ATTRIBUTES,
            simulatedSessionAttributes);
    }

    public void stopSimulating()
    {
        restoreRealSession();
        session_.removeAttribute(SIMULATED_SESSION_ATTRIBUTES);
    }

    public void switchToSimulatedSession()
    {
        if (isSimulating())
        {
            switchSessions(SIMULATED_SESSION_ATTRIBUTES, REAL_SESSION_ATTRIBUTES);
        }
    }

    public void restoreRealSession()
    {
        if (isSimulating() && isSimulationModeOn() )
        {
            switchSessions(REAL_SESSION_ATTRIBUTES, SIMULATED_SESSION_ATTRIBUTES);
        }
    }

    private void switchSessions(String source, String saveTo)
    {
        Hashtable sourceAttributes = (Hashtable)session_.getAttribute(source);
        session_.removeAttribute(source);
        Hashtable savedAttributes   = new Hashtable();
        Enumeration names = session_.getAttributeNames();
        
        while (names.hasMoreElements())
        {
            String currentName = (String) names.nextElement();
            savedAttributes.put(currentName, session_.getAttribute(currentName));
        }
        names = savedAttributes.keys();
        while (names.hasMoreElements())
        {
            String currentName = (String) names.nextElement();
            session_.removeAttribute(currentName);
        }
        session_.setAttribute(saveTo, savedAttributes);

        names = sourceAttributes.keys();
        while (names.hasMoreElements())
        {
            String currentName = (String) names.nextElement();
            session_.setAttribute(currentName, sourceAttributes.get(currentName));
        }
    }

    public Object getRealSessionAttribute(String attributeName)
    {
        if (isSimulationModeOn())
        {
            return ((Hashtable)session_.getAttribute(REAL_SESSION_ATTRIBUTES)).get(attributeName);
        }
        else
        {
            return session_.getAttribute(attributeName);
        }
    }
}
