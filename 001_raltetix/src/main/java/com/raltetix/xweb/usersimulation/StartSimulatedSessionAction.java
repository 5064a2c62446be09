/*
 * Begins impersonating another user in the current HTTP session. It takes the user id from the
 * USER_ID request parameter or the configured default and saves the return page.
 * SimulatedSessionManager then stores and swaps in the simulated attributes, and the browser is
 * redirected to /homepage. The order matters: returnToPage is set while the real attributes are
 * live, so the swap files it in the REAL_SESSION table, where StopSimulatedSessionAction finds it
 * after restoring. Failures send the user to the configured error page with an errMsg parameter.
 */
package com.raltetix.xweb.usersimulation;

import com.raltetix.utils.StringUtils;
import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.AnonimousUser;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.exceptions.UnknownUserException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class StartSimulatedSessionAction extends Action
{
  private static final Logger logger_ =
        Logger.getLogger(StartSimulatedSessionAction.class.getName());

    private String errorPage_ = "";
    /**
     * Fallback user id from the user_id setting, used only when the request has no non-empty
     * USER_ID.
     */
    private String userId_;
    private String datasourceName_ = null;
  
    /**
     * This method get the User object that have to be used to simulate the 
     * user's session and insert it into the session along with its locale.
     * 
     * This action has two possible configurations for the selection of the
     * user to simulate:
     * <ol>
     * <li>The user to simulate is fixed at configuration-time. This is done
     *     setting the "user_id" parameter in the configuration.</li>
     * <li>The user to simulate is read from the "USER_ID" http request
     *     parameter, which takes precedence over the configured one.</li>
     * </ol>
     * If no user id is available an anonymous user is simulated.
     */
    public void perform(HttpServletRequest request, HttpServletResponse response)
                 throws IOException, ServletException
    {
        // The outer handlers only see SQLException and NamingException from getConnection or from
        // closing the connection, because the inner catch of Exception takes every failure raised
        // in the inner try body.
        try
        {
            Connection conn = this.getConnection(datasourceName_);

            try
            {
                String simulatedUserId = request.getParameter("USER_ID");
                // Example: no USER_ID and user_id 42 gives 42; if the setting is empty too, the id
                // stays empty and an anonymous user is simulated.
                if ( simulatedUserId == null || simulatedUserId.length()==0 )
                {
                    simulatedUserId = userId_;
                }

                String referrer = super.getReferrer();
                if ( referrer == null )
                {
                    referrer = "/homepage";
                }
                request.getSession().setAttribute("returnToPage", referrer );
                
                SimulatedSessionManager sessionManager =
                                new SimulatedSessionManager(request.getSession());
            
                UrlHelper urlhelper = new UrlHelper("/homepage");
                User simulatedUser = null;

                if (!StringUtils.isEmpty(simulatedUserId))
                {
                    simulatedUser = AbstractUserFactory.getInstance(
                                            ).getUser(simulatedUserId, null);
                    urlhelper.appendParam("USER_ID", simulatedUserId);
                }
                else
                {
                    simulatedUser = new AnonimousUser();
                }

                // startSimulating only files the new table under SIMULATED_SESSION; the next call
                // moves the live attributes into REAL_SESSION and makes LOGGED_USER and the locale
                // live.
                sessionManager.startSimulating(simulatedUser);

                sessionManager.switchToSimulatedSession();
                super.redirect(urlhelper.getUrl(), request, response);

            }
            catch (UnknownUserException exc)
            {
                UrlHelper urlhelper = new UrlHelper(this.errorPage_);
                urlhelper.appendParam(
                    "errMsg",
                    "Impossibile caricare l'utente !");
                // An unknown user is forwarded server-side, keeping this request; any other
                // failure below redirects the browser instead.
                super.forward(urlhelper.getUrl(), request, response);
            }
            catch (Exception ex)
            {
                UrlHelper urlhelper = new UrlHelper(this.errorPage_);
                urlhelper.appendParam(
                    "errMsg",
                    "Impossibile caricare l'utente !");
                super.redirect(urlhelper.getUrl(), request, response);
            }
            finally
            {
                conn.close();
            }
        }
        catch (SQLException e)
        {
          logger_.error("Error getting user to simulate", e );
          // Closing may fail in the finally block after a redirect or forward has already
          // committed the response, so a second redirect is only tried on an uncommitted one.
          if ( !response.isCommitted() )
          {
              UrlHelper urlhelper = new UrlHelper(this.errorPage_);
              urlhelper.appendParam(
                  "errMsg",
                  "Impossibile caricare l'utente !");
              super.redirect(urlhelper.getUrl(), request, response);
          }
        }
        catch (NamingException ne)
        {
          logger_.error("Error getting user to simulate", ne );
          UrlHelper urlhelper = new UrlHelper(this.errorPage_);
          urlhelper.appendParam(
              "errMsg",
              "Impossibile caricare l'utente !");
          super.redirect(urlhelper.getUrl(), request, response);
        }
    }

    public void init(Element e)
    {
        try
        {
            this.errorPage_ = XMLConfigurator.getParam(e, "errpage", null);
            this.userId_ = XMLConfigurator.getParam(e, "user_id", null);
            this.datasourceName_ = XMLConfigurator.getParam(e, "datasource", null);
        }
        catch (Exception ex)
        {
            // Fields after the failing read keep their previous values, e.g. errorPage_ stays
            // empty if errpage cannot be read.
            logger_.fatal("Error creating the action table.", ex);
        }
    }
}
