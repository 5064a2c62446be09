/*
 * Action that, on request, writes the collected tracking data to the database and then redirects
 * to a configured page. Its name and target page come from the "name" and "page" parameters of its
 * configuration element.
 */
package com.raltetix.xweb.tracking;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This is a "special" action which dumps tracking infos on demand.
 */
public class DumpTrackingInfoAction extends Action
{
  private static final Logger logger_ = Logger.getLogger(DumpTrackingInfoAction.class);

  private String redirectPage_ = "";

  public void init(Element e)
  {
    try
    {
      setActionName(XMLConfigurator.getParam(e, "name"));
      redirectPage_ = XMLConfigurator.getParam(e, "page");
    }
    catch (Exception ex)
    {
      // On failure the error is logged and redirectPage_ keeps its current value, which starts as
      // the empty string.
      logger_.fatal("Error creating the action table.", ex);
    }
  }

  public void perform
    (HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException
  {
    // This is the manager that TrackingInfoManager.init stores in the servlet context; the
    // attribute is null if init has not run.
    TrackingInfoManager manager = (TrackingInfoManager)
            request.getSession().
                    getServletContext().getAttribute(TrackingInfoManager.CONTEXT_ATTR_NAME);

    manager.dumpInfo();

    super.redirect(redirectPage_, request, response);
  }
}
