/*
 * Removes the objects named by the repeated object parameter from the single cache named by
 * cachename, which it finds through the CacheManager in the servlet context, and then redirects to
 * the configured page. Both parameters are checked by checkforNullParams first, and a failure
 * there is rethrown as a ServletException.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManager;
import com.raltetix.xweb.exceptions.NullParamException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DeleteCachedObjectAction extends Action {
	
	public static String CACHE_NAME = "cachename";
	public static String OBJECT_KEY = "object";
	private static final Logger logger_ = Logger.getLogger(DeleteCachedObjectAction.class.getName());
	
	private String errorPage_ = ""; // pagina in caso di errore
	private String redirectPage_ = ""; // redirect in caso di successo
	
	static String[] paramNames = {CACHE_NAME,OBJECT_KEY};

	@Override
	public void init(Element e) {
		// Exceptions from these configuration reads are not caught here and reach the caller of
		// init.
		super.setActionName(XMLConfigurator.getParam(e,"name"));
		errorPage_ = XMLConfigurator.getParam(e,"errpage");
		redirectPage_ = XMLConfigurator.getParam(e,"page");
		
	}

	@Override
	public void perform(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		CacheManager cacheMgr = (CacheManager)request.getSession().getServletContext().getAttribute("CACHE_MGR");
		
		try {
			super.checkforNullParams(paramNames, request);
		} catch (NullParamException npe) {
			throw new ServletException(npe);
		}
		
		String[] checks = request.getParameterValues(OBJECT_KEY);
		String cache = request.getParameter(CACHE_NAME);
		
		for(int i=0;i<checks.length;i++) {
			String object = checks[i];
			// The cache is looked up again for each key. remove returns the removed value, so only
			// keys that were present are logged, and absent keys are skipped silently.
			Cache c = cacheMgr.getCache(cache);
			Object obj = c.remove(object);
			if (obj != null)logger_.debug("Deleted cached object: '" + object + "' in cache '" + cache +"'");
		}
				
		UrlHelper urlhelper = new UrlHelper(redirectPage_);
		super.redirect(urlhelper.getUrl(),request,response);
		
	}

}
