/*
 * Flips a Boolean session flag, show_profiler, on each request and redirects to the configured
 * page, or to the error page if anything throws; both pages default to "#" when not configured.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ToggleShowProfilerAction extends Action
{
	private static final Logger logger_ = Logger.getLogger( ToggleShowProfilerAction.class);
	
	private String redirectPage_ = "";
  private String errorPage_ = "";

  public ToggleShowProfilerAction()
  {
	  super();
  }
  
  public void init(Element e)
  {
    try
    {
      setActionName(XMLConfigurator.getParam(e, "name"));
      redirectPage_=XMLConfigurator.getParam(e, "page", "#");
      errorPage_=XMLConfigurator.getParam(e, "errpage", "#");
    }
    catch(Exception ex)
    {
      // Configuration errors are logged only, so the action stays usable with whatever fields were
      // set before the failure.
      logger_.fatal("Error initializing the action", ex);
    }
  }

  public void perform(HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
  {
    try
    {
    	Boolean flag = (Boolean) request.getSession().getAttribute("show_profiler");
    	
    	// An absent attribute counts as off, so successive calls give null, true, false, true.
    	if(flag==null)
    	{
    		flag = new Boolean(true);
    	}
    	else
    	{
    		flag = new Boolean(!flag.booleanValue());
    	}
    	
    	request.getSession().setAttribute("show_profiler",flag);
    	
      super.redirect(redirectPage_,request,response);
    }
    catch(Exception e)
    {
      logger_.error("Change position error.",e);
      super.redirect(errorPage_,request,response);
    }
  }
}
