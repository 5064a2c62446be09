/*
 * Serves boxlet entities by name through a named cache and loads them from the database through
 * Hibernate when the cache has no entry; editing actions use the clearCache overloads to evict
 * entries after they change a boxlet. Every caller shares the instance returned by getInstance.
 * The BOXLET cache is fetched from the cache manager on each call rather than kept in a field.
 * getBoxlet creates that cache if it does not exist yet, while both clearCache overloads do
 * nothing until it exists. The database key pairs the requested name with the same BOXLET string
 * used as the cache name.
 */
package com.raltetix.xweb.boxlet;

import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;
import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManager;
import com.raltetix.xweb.cachemgr.CacheManagerInitializer;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class BoxletManager {
	private static final String CACHE_NAME = "BOXLET";

    private static final Logger logger_ = Logger.getLogger(BoxletManager.class);

	private static BoxletManager instance_;

	/**
	 * Creates the instance on the first call, and every later call returns that same object.
	 */
	public static BoxletManager getInstance() {
		if (instance_ == null) {
			instance_ = new BoxletManager();
		}

		return instance_;
	}

	private BoxletManager(){}

	/**
	 * Returns null when loadBoxlet throws NamingException. The error is logged and nothing is
	 * cached, so the next call for that name goes to the database again.
	 */
	public Boxlet getBoxlet(String name){
		// Restituisce la boxlet richiesta dopo aver provato a recuperarla dalla cache
		CacheManager cacheManager = CacheManagerInitializer.getCacheManager();

        Cache cache = cacheManager.getCache(CACHE_NAME);
		if (cache == null){
			cache = cacheManager.addCache(CACHE_NAME);
		}

		Boxlet boxlet;
		if (cache.containsKey(name)){
			// Recupero la boxlet dalla cache
			boxlet = (Boxlet) cache.get(name);
		} else {
			// Recupero la boxlet dal database
			try {
				boxlet = loadBoxlet(name);
			} catch (NamingException exc) {
				logger_.error("Exception loading a boxlet", exc);
				return null;
			}

			// The loaded result is stored under the requested name, so later calls for that name
			// skip the database until clearCache removes the entry.
			cache.put(name, boxlet);
		}

		return boxlet;
	}

	/**
	 * Opens its own Hibernate session for a single get by composite key and closes it in finally,
	 * so the returned Boxlet is detached from any session. Hibernate's get returns null when no
	 * row matches.
	 */
	private Boxlet loadBoxlet(String name) throws NamingException {
            Session session = DataSourcesManager.getInstance().getHibernateSession();

            try {
                ContainerKey id = new ContainerKey(name, CACHE_NAME);
                return (Boxlet) session.get(Boxlet.class, id);
            } finally {
                session.close();
            }
	}

    /**
     * Evicts one name so that the next getBoxlet call reloads it from the database.
     */
    public void clearCache(String boxletName) {
		// Ottengo il riferimento alla cache con le boxlet
		CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
        Cache cache = cacheManager.getCache(CACHE_NAME);

        if (cache != null) {
			cache.remove(boxletName);
		}
    }

	/**
	 * Null or empty input returns at once, and so does a cache that has not been created yet. Each
	 * removal is logged at debug level. An exception during removal is logged and rethrown, so the
	 * names after the failing one stay cached.
	 */
	public void clearCache(String [] boxletNames) throws Exception{

        if (boxletNames==null || boxletNames.length==0){
            return;
        }

        // Ottengo il riferimento alla cache con le boxlet
        CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
        Cache cache = cacheManager.getCache(CACHE_NAME);

        if (cache==null){
            return;
        }

		try{
	    	for (int index = 0; index < boxletNames.length; index++){
	    		String boxletName = boxletNames[index];

    			cache.remove(boxletName);
    			logger_.debug("removed from cache "+CACHE_NAME + boxletName);
    		}
	    }catch(Exception e){
            logger_.error("Errore nella rimozione dalla cache. Message: "+e.getMessage(), e);
            throw e;
        }
    }
}
