/*
 * Applies the cache checkboxes of an admin form to the CacheManager held in the servlet-context
 * attribute CACHE_MGR, then redirects to the configured page. Every checked cache is enabled,
 * including read-only ones, and every unchecked cache that is not read-only is disabled. With no
 * box checked at all, every cache that is not read-only is disabled. Read-only caches are never
 * disabled here.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class UpdateCacheAction extends Action
{
  private static final Logger logger_ = Logger.getLogger(UpdateCacheAction.class.getName());
	
  private String redirectPage_ = "";
  private String errorPage_ = "";
  /**
   * This is the request parameter name shared by all checkboxes; each checked box contributes one
   * value holding a cache name.
   */
  public static String CHECK_NAME = "cacheEnable";
  public void init(Element e)
  {
    try
    {
      setActionName(XMLConfigurator.getParam(e, "name"));
      redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/news/newsdetail.xwb");
      errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/news/editnews.xwb");
    }
    catch(Exception ex)
    {
      logger_.fatal("Error creating the action table.", ex);
    }
  }

  public void perform(HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException
  {
	  CacheManager cacheManager = (CacheManager)request.getSession().getServletContext().getAttribute("CACHE_MGR");
	  Enumeration cacheKeys = cacheManager.getCacheNames();
	  
	  // Example: caches A, B and read-only C with only A checked leaves A enabled, B disabled, and
	  // C unchanged.
	  if (request.getParameter(CHECK_NAME)!=null)
	  {
		  String[] checks = request.getParameterValues(CHECK_NAME);
		  Vector vectorChecks = new Vector();
		  for (int x=0; x< checks.length; x++)
		  {
			  vectorChecks.add(checks[x]);
		  }
		  if (cacheKeys != null)
	      {
	        while(cacheKeys.hasMoreElements())
	        {
	          String cacheName= (String)cacheKeys.nextElement();
	          Cache localCache = cacheManager.getCache(cacheName);
	          if (vectorChecks.contains(cacheName))
	        	  localCache.enable();
	          else if (!localCache.isReadOnly())
	        	  localCache.disable();
	        }
	      }
	  }
	  else
	  {
		  // With no checkbox submitted the parameter is absent entirely, so this branch disables
		  // every cache that is not read-only.
		  if (cacheKeys != null)
	      {
	        while(cacheKeys.hasMoreElements())
	        {
	          String cacheName= (String)cacheKeys.nextElement();
	          Cache localCache = cacheManager.getCache(cacheName);
	          if (!localCache.isReadOnly())
	        	  localCache.disable();
	        }
	      }
	  }
	  UrlHelper urlhelper = new UrlHelper(redirectPage_);
	  super.redirect(urlhelper.getUrl(),request,response);
  }
}
