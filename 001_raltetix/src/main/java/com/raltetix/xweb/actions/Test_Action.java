/*
 * Stores a fixed user query under the servlet-context attribute UserFilter, makes sure a session
 * exists, and forwards to the configured error page; init reads the action name and both pages,
 * each defaulting to the user-group page, and logs rather than throws when configuration fails.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class Test_Action extends Action
{
  private static final Logger logger_ = Logger.getLogger( Test_Action.class.getName());

  private String redirectPage_ = "";
  private String errorPage_ = "";
  private String ERROR_MSG="";
  public void perform(HttpServletRequest request, HttpServletResponse response)throws IOException,ServletException
  {
    try
    {
      // Context attributes are seen by every request of the application, so each call overwrites
      // the same UserFilter value.
      getServletContext().setAttribute("UserFilter", "select * from tb_user_profiles");
      // getSession() creates a session when none exists; its return value is not used.
      request.getSession();
      
      redirectPage_ = "tests/xmlContent.xwb?errorCode=123&errorMsg=NON FUNZIONAAAA";
      UrlHelper urlhelper = new UrlHelper(errorPage_);

      super.forward(urlhelper.getUrl(),request,response);
    }
    catch(Exception ex)
    {
      // Any failure, including one inside forward, reaches the container as a ServletException.
      throw new ServletException(ex);
    }
  }

  public void init(Element e)
  {
    try
    {
      setActionName(XMLConfigurator.getParam(e, "name"));
      redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/users/usergroup.xwb");
      errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/users/usergroup.xwb");
    }
    catch(Exception ex)
    {
      logger_.fatal("Error creating the action table.", ex);
    }
  }
}
