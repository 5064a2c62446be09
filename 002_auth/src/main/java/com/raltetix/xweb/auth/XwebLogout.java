package com.raltetix.xweb.auth;

import com.raltetix.xweb.users.User;
import com.raltetix.xweb.usersimulation.SimulatedSessionManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The XWeb logout is meant to be used in two cases
 * One can either call this directly if no special cleaning is needed by the associated
 * AuthenticationPolicy of the URL, the requires to change dinamically the URL to be called
 * according to the current authentication policy. The later will not be handled by this class.
 *
 */
public class XwebLogout extends HttpServlet {

    private static final long serialVersionUID = 6977318583472165481L;
    private static Logger logger = Logger.getLogger(XwebLogout.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // GET is handled exactly like POST.
        doPost(request, response);
    }

    /**
    *recover the user from the session and perform logout of the user.
    */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        User user = (User) request.getSession().getAttribute("LOGGED_USER");
        // The policy is picked by servlet path. manageLogout runs before the session attributes
        // are cleared, so it still sees the logged user.
        AuthenticationPolicy policy = AuthenticationPoliciesManager.getInstance().getAuthenticationPolicyForUrl(request.getServletPath());
        logger.debug("User "+user+" logged out, applied policy: "+policy.getName());
        policy.manageLogout(user, request, response);

        // In simulation mode the session is kept. Only the login attributes are cleared, so the
        // simulation state survives. Otherwise it ends with LOGGED_USER still set, so that
        // sessionDestroyed of the filter frees the user's entry.
        SimulatedSessionManager ssm = new SimulatedSessionManager(request.getSession());
        if (!ssm.isSimulationModeOn()) {
            request.getSession().invalidate();
            return;
        }
        //set attribute to null
        request.getSession().setAttribute("LOGGED_USER", null);
        request.getSession().setAttribute("USER_ID", null);
    }
}
