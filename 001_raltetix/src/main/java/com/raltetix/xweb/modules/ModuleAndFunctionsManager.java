/*
 * Singleton that serves the list of all modules, ordered by title, kept in a named cache.
 * getInstance registers the cache that getAllModules reads. On a cache miss, getAllModules opens a
 * session on the "hibernateXWeb" data source, runs the query, accesses each module's functions,
 * stores the list and closes the session. If loading fails it logs the error, returns an empty
 * list and stores null.
 */
package com.raltetix.xweb.modules;

import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManagerInitializer;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.modules.hibernateentities.Module;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

public class ModuleAndFunctionsManager {

	/**
	 * The single key in the cache under which the whole module list is stored.
	 */
	private static final String MODULES_LIST_CACHE_KEY = "ModulesList";

	private static final String CACHE_NAME = "ModulesAndFunctions";

	private static final Logger logger_ = Logger.getLogger(ModuleAndFunctionsManager.class);

	private static final String DATASOURCE = "hibernateXWeb";

	private static ModuleAndFunctionsManager instance;

	/**
	 * Restituisce sempre la stessa istanza del ModuleManager. 
	 * 
	 * @return l'istanza del ModuleAndFunctionsManager
	 */
	public static synchronized ModuleAndFunctionsManager getInstance() {

		if (instance == null) {
			instance = new ModuleAndFunctionsManager();
		}
		// Runs on every call, not only when the instance is first created.
		CacheManagerInitializer.getCacheManager().addCache(CACHE_NAME);
		return instance;
	}

	/**
	 * Impedisco di clonare questa classe, quindi disabilito il metodo
	 * super.clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// Blocking clone keeps a second instance from being made this way.
		throw new CloneNotSupportedException();
	}

	
	public List getAllModules() {

		Cache cache = CacheManagerInitializer.getCacheManager().getCache(CACHE_NAME);
		
		List cachedObject = (List) cache.get(MODULES_LIST_CACHE_KEY, true);

		if (cachedObject == null) {

			try {

				Session session = DataSourcesManager.getInstance().getHibernateSession(DATASOURCE);
				try {
					// Criteria ordered by title, so for titles "B", "A" the cached list reads "A",
					// "B".
					Criteria cr = session.createCriteria(Module.class);
					cr.addOrder(Order.asc("title"));

					cachedObject = cr.list();
					
					Iterator it = cachedObject.iterator();
					Module module;
					while (it.hasNext()) {
						// Each module's function collection is accessed here, while the session
						// opened above is still open.
						module = (Module) it.next();
						// lazy load
						module.getFunctions();
					}

					cache.put(MODULES_LIST_CACHE_KEY, cachedObject);
				} finally {
					// Closed on both success and failure; after this the cached modules are
					// detached from any session.
					session.close();
				}

			} catch (Exception exc) {

				logger_.error("Cannot load the list of modules", exc);
				// Callers get an empty list rather than null when loading fails.
				cachedObject = Collections.EMPTY_LIST;
				// Null is stored rather than the empty list, so the failure fallback is not the
				// list kept in the cache.
				cache.put(MODULES_LIST_CACHE_KEY, null);
			}
		}

		return cachedObject;
	}
	
	
	/**
	 * Costruttore privato per la creazione del singleton
	 */
	private ModuleAndFunctionsManager() {
	}
}
