/*
 * Filter that records each request it handles as a page view with the TrackingInfoManager stored
 * in the servlet context, then passes the request on unchanged.
 */
package com.raltetix.xweb.tracking;

import com.raltetix.xweb.servlets.RegExpConditionedFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TrackingFilter extends RegExpConditionedFilter
{
  private static final Logger logger_ = Logger.getLogger(TrackingFilter.class);


  public void init() throws ServletException
  {

  }


  public void doFilter(
          ServletRequest request,
          ServletResponse response,
          FilterChain filterChain,
          String requestedUrl)
          throws IOException, ServletException
  {
    TrackingInfoManager manager = (TrackingInfoManager)
            filterConfig_.getServletContext().getAttribute(TrackingInfoManager.CONTEXT_ATTR_NAME);
    // The attribute is absent before the manager's init and after its terminate; requests then
    // pass through without being tracked.
    if(manager != null)
    {
      manager.trackPage((HttpServletRequest)request);

    }
    filterChain.doFilter(request, response);
  }


  public void destroy()
  {
  }
}
