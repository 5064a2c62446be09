/*
 * Lazily created singleton that serves popups by name through the "POPUP" cache of the shared
 * cache manager. getPopup returns the cached entry when the name is present as a key. Otherwise it
 * loads the popup in a fresh session and puts the result under the name, even when that result is
 * null. The create, change-position and delete actions call clearCache after each change, so the
 * next getPopup reloads from the database. init and terminate do nothing.
 */
package com.raltetix.xweb.popup;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManager;
import com.raltetix.xweb.cachemgr.CacheManagerInitializer;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;
import com.raltetix.xweb.initialization.Initializable;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class PopupManager implements Initializable {
	

	private static final String CACHE_NAME = "POPUP";
	private static final Logger logger_ = Logger.getLogger(PopupManager.class);
	private static PopupManager instance_;
	
	

	public static PopupManager getInstance() {
		if (instance_ == null) 
			instance_ = new PopupManager();
		return instance_;
	}
	
	private PopupManager() {
	}

	public void init(Element element, ServletContext context)
	        throws ConfigurationException {
	}

	public void terminate(ServletContext context) throws Exception {
	}
	
	/**
	 * Creates the cache on first use, so the first lookup for any name always goes to the
	 * database.
	 */
	public Popup getPopup(String name) {
		CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
		Cache cache = cacheManager.getCache(CACHE_NAME);
		if (cache == null) 
			cache = cacheManager.addCache(CACHE_NAME);
		Popup popup;
		// containsKey, not a null check on get, decides the hit. A name stored with a null popup
		// therefore counts as cached until it is evicted.
		if (cache.containsKey(name)) {
			popup = (Popup) cache.get(name);
		} else {
			try {
				popup = loadPopup(name);
			} catch (NamingException exc) {
				logger_.error("Exception loading a popup", exc);
				// Nothing is cached on this path, so the next call for the same name tries the
				// load again.
				return null;
			}
			cache.put(name, popup);
		}
		return popup;
	}

	/**
	 * Uses its own session, which is always closed, so the returned popup is detached. A
	 * NamingException is left to the caller, which logs it and caches nothing.
	 */
	private Popup loadPopup(String name) throws NamingException {
		Session session = DataSourcesManager.getInstance().getHibernateSession();
		try {
			// The literal "POPUP" matches Popup.POPUP_TYPE.
			ContainerKey id = new ContainerKey(name, "POPUP");
			Popup popup = (Popup) session.get(Popup.class, id);
			return popup;
		} finally {
			session.close();
		}
	}

	/**
	 * Does nothing when the cache has never been created, because there is nothing to evict.
	 */
	public void clearCache(String popupName) {
		CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
		Cache cache = cacheManager.getCache(CACHE_NAME);
		if (cache != null) 
			cache.remove(popupName);
	}

	/**
	 * Returns early for a null or empty array, or when the cache does not exist yet. Otherwise it
	 * removes each name and logs it.
	 */
	public void clearCache(String[] popupNames) throws Exception {
		if (popupNames == null || popupNames.length == 0)
			return;
        CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
        Cache cache = cacheManager.getCache(CACHE_NAME);
        if (cache == null)
            return;
		try {
			for (int i = 0; i < popupNames.length; i++) {
				String popupName = popupNames[i];
				cache.remove(popupName);
				// Cache name and popup name are joined with no separator, so popup "home" logs
				// "removed from cache POPUPhome".
				logger_.debug("removed from cache " + CACHE_NAME + popupName);
			}
		} catch (Exception e) {
			logger_.error("Errore nella rimozione dalla cache. Message: " + e.getMessage(), e);
			throw e;
		}
	}
}
