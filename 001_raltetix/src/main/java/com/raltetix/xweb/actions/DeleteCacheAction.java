/*
 * Invalidates the caches named by the request's repeated cache parameter and then redirects to the
 * configured page. It reaches them through the application-wide CacheManager stored in the servlet
 * context under CACHE_MGR. A missing parameter, detected by checkforNullParams, becomes a
 * ServletException.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.cachemgr.CacheManager;
import com.raltetix.xweb.exceptions.NullParamException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DeleteCacheAction extends Action {
	public static String CACHE_NAME = "cache";
	public static String OBJECT_KEY = "key";
	static String[] paramNames = {CACHE_NAME};

	private static final Logger  logger_ = Logger.getLogger(DeleteCacheAction.class.getName());

	private String redirectPage_ = "";
	private String errorPage_ = "";



	public void perform(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		CacheManager cacheManager = (CacheManager)request.getSession().getServletContext().getAttribute("CACHE_MGR");

		try {
			super.checkforNullParams(paramNames,request);
		} catch (NullParamException npe) {
			throw new ServletException(npe);
		}

		// Names are handled in request order; the first read-only cache stops the loop and
		// redirects to the error page, so caches listed before it stay invalidated and later ones
		// are untouched.
		String[] checks = request.getParameterValues(CACHE_NAME);

		for(int i=0;i<checks.length;i++) {
			String cache = checks[i];
			// read-only caches are not invalidated
			if (!cacheManager.isCacheReadOnly(cache)) {
				cacheManager.invalidate(cache);
				logger_.debug("Deleted cache: " + cache);
			}else {
				UrlHelper urlhelper = new UrlHelper(errorPage_);
				super.redirect(urlhelper.getUrl(), request, response);
				logger_.debug("Impossible  to delete cache readonly: " + cache);
				return;
			}

		}
		UrlHelper urlhelper = new UrlHelper(redirectPage_);
		super.redirect(urlhelper.getUrl(), request, response);
	}

	public void init(Element e) {
		try {
			super.setActionName(XMLConfigurator.getParam(e,"name"));
			// Both pages default to "#" when the setting is absent.
			redirectPage_ = XMLConfigurator.getParam(e,"page","#");
			errorPage_ = XMLConfigurator.getParam(e,"errpage","#");
		} catch (Exception ex) {
			logger_.fatal("Error initializing the action", ex);
		}
	}
}
