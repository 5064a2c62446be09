package com.raltetix.xweb.cachemgr;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.initialization.Initializable;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Initializer for the cache manager. Cache manager can be configured using
 * a 'cacheMgr' element
 * 
 * <ul>
 * <strong>Configuration</strong>
 * 
 * <li><strong>cacheMgr</strong>
 * <ul>
 * Configuration parameters:
 * <ul>
 * <li>class</li>
 * </ul>
 * <br/>
 * </ul>
 * <br/>
 * </li>
 * </ul>
 * <br/>
 * 
 * <br/>
 */
public class CacheManagerInitializer implements Initializable {
	private static final Logger logger_ = Logger.getLogger(CacheManagerInitializer.class);
	/**
	 * Starts as a DefaultCacheManager, so getCacheManager never returns null before init runs.
	 */
	private static CacheManager cacheManager_ = new DefaultCacheManager();
	
	public void init(Element element, ServletContext servletContext)
			throws ConfigurationException {
		// Only the first cacheMgr element is used. Without one, a no-op DefaultCacheManager is
		// published.
		Element e = (Element)element.getElementsByTagName("cacheMgr").item(0);

		try {
			CacheManager cacheMgr=null;
			
			// Create cache manager
			if (e!=null) {
				String className = XMLConfigurator.getParam(e, "class");
				logger_.debug("Using cache manager: " + className);
				Class c = Class.forName(className);
				// The configured class needs a public no-argument constructor and must implement
				// CacheManager.
				cacheMgr = (CacheManager)c.newInstance();
				cacheMgr.init(e);
			} else {
				cacheMgr = new DefaultCacheManager();
			}
	
			// Publish cache manager
			servletContext.setAttribute(CacheManager.CACHE_MGR,cacheMgr);
			// If creation or init fails, neither the context attribute nor this field is changed.
			cacheManager_ = cacheMgr;
		} catch (Exception exc) {
			throw new ConfigurationException(exc);
		}
	}

	public void terminate(ServletContext ctx) throws Exception {
		CacheManager instance = (CacheManager)ctx.getAttribute(CacheManager.CACHE_MGR);
		
		if (instance!=null)
			instance.destroy();
		ctx.removeAttribute(CacheManager.CACHE_MGR);
	}
	
    public static CacheManager getCacheManager() {
        return cacheManager_;
    }
}
