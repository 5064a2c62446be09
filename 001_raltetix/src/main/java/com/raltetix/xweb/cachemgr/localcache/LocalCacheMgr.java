package com.raltetix.xweb.cachemgr.localcache;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManager;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Named caches are kept in caches_. Session caches are stored as session attributes and are never
 * in caches_, so the same name can exist in both places independently.
 */
public class LocalCacheMgr implements CacheManager
{
	Hashtable caches_ = new Hashtable();
	private static final Logger logger_ = Logger.getLogger(LocalCacheMgr.class.getName());

	// millisecondi
	private static final long DEFAULT_BLOCK_TIMEOUT = 5000;
	private long lockTimeout_;
	
	public LocalCacheMgr(){}

	/**
	 * Per prendere l' oggetto dalla cache, se presente.
	 * Restuisce NULL se l' oggetto non e' nella cache.
	 * 
	 * @param cacheName il nome della cache
	 * @param cacheKey la chiave dell' oggetto da prendere
	 * @return Object oggeto cachato. 
	 */
	public Object getCachedObject(String cacheName, Object cacheKey)
	{		
		Cache c = (Cache)caches_.get(cacheName);
		// A disabled cache returns null just like a miss; only the debug log tells them apart.
		if (c != null && c.isEnabled())
			return c.get(cacheKey);
		else if (c != null && !c.isEnabled())
			logger_.debug("Cache '" + cacheName + "' is not enabled");
		return null;
	}
	
	/**
	 * Per prendere l' oggetto dalla cache della sessione, se presente.
	 * Restuisce NULL se l' oggetto non e' nella cache.
	 * 
	 * @param cacheName il nome della cache
	 * @param cacheKey la chiave dell' oggetto da prendere
	 * @param sess la sessione.
	 * @return Object oggeto cachato. 
	 */
	public Object getCachedObject(String cacheName, Object cacheKey, HttpSession sess)
	{
		Cache c = (Cache)sess.getAttribute(cacheName);
		if (c != null && c.isEnabled())
			return c.get(cacheKey);
		else
			return null;
	}
		
	/**
	 * Per crear una nuova Cache.
	 * 
	 * @param cacheName nome della cache.
	 */
	public Cache addCache(String cacheName)
	{		
		Cache cache;
		synchronized (caches_)
		{
			cache = (Cache)caches_.get(cacheName);
			if (cache == null)  // permette la creazione della Cahce solo se non esiste
			{
				// Takes lockTimeout_ as it is now. A later init does not change caches already
				// created.
				cache = new com.raltetix.xweb.cachemgr.localcache.LocalCache(cacheName, lockTimeout_);
				caches_.put(cacheName, cache);
				logger_.debug("Creata nuova Cache: " + cacheName);
			}
			else
				logger_.debug("Cache non creata perche' gia' esiste: " + cacheName);
		}
		return cache;	
	}
	
	
	/**
	 * Per prendere la cache
	 * 
	 * @param cacheName nome della cache
	 */
	public Cache getCache(String cacheName)
	{		
		// The cast requires caches_ to hold only LocalCache instances.
		LocalCache c = (LocalCache)caches_.get(cacheName);
		if (c != null)
			return c;
		else
			return null;
	}

	/**
	 * Per prendere la dimensione di un' oggetto dalla cache, se presente.
	 * Restuisce 0 se l' oggetto non e' nella cache.
	 * 
	 * @param cacheName il nome della cache
	 * @param cacheKey la chiave dell' oggetto
	 * @return int la dimennsione dell'oggetto. 
	 */
	public int getCacheSize(String cacheName, Object cacheKey)
	{
		Cache c = (Cache)caches_.get(cacheName);
		int size = 0;
		if (c != null)
			size = c.getSizeByte(cacheKey);
		return size;
	}

	
	/**
	 * Per verificare se una cache di trova abilitata o meno.
	 * 
	 * @param cacheName nome della cache
	 * @return boolean true se la cache e' abilitata.
	 */
	public boolean isCacheEnable(String cacheName)
	{
		LocalCache c = (LocalCache)caches_.get(cacheName);
		if (c != null)
			return c.isEnabled();		
		else
			return false;	
	}
	
	/**
	 * Per verificare se una cache e' nascosta o meno.
	 * 
	 * @param cacheName nome della cache
	 * @return boolean true se la cache e' nascosta.
	 */
	public boolean isCacheHidden(String cacheName)
	{
		LocalCache c = (LocalCache)caches_.get(cacheName);
		if (c != null)
			return c.isHidden();		
		else
			return false;	
	}
	
	/**
	 * Per verificare se una cache e' in sola lettura o meno.
	 * 
	 * @param cacheName nome della cache
	 * @return boolean true se la cache e' in sola lettura.
	 */
	public boolean isCacheReadOnly(String cacheName)
	{
		LocalCache c = (LocalCache)caches_.get(cacheName);
		if (c != null)
			return c.isReadOnly();		
		else
			return false;	
	}
	

	/**
	 * Aggiunge un oggetto alla cache.
	 * 
	 * @param cacheName nome della cache.
	 * @param cacheKey chiave dell' oggetto da cachare.
	 * @param o l' oggetto da cachare. 
	 * @param expireTime Timanstamp indicante l' istante in cui l' oggetto andr&agrave espulso dalla cache.
	 * 						Se = Timestamp(-1) l'oggetto non expira.
	 */
	public void addtoCache(String cacheName, Object cacheKey, Object o, Timestamp expireTime)
	{
		Cache c = (Cache)caches_.get(cacheName);
		// A cache created here is registered at once under the lock on caches_, so concurrent
		// callers share the same cache.
		if (c == null)
		{
			synchronized (caches_)
			{
				c = (Cache)caches_.get(cacheName);
				if (c == null)
				{
					c = new com.raltetix.xweb.cachemgr.localcache.LocalCache(cacheName, lockTimeout_) ;
					caches_.put(cacheName, c);
				}
			}
		}
        if (c.isEnabled())
        {
        	// expireTime must not be null. Timestamp(-1) gives -1, the never-expires marker.
        	c.put(cacheKey, o, expireTime.getTime());
            caches_.put(cacheName, c);
            logger_.debug("Aggiunto in cache " + cacheName + " l'oggetto " + cacheKey);
        }
	}
	
	/**
	 * Aggiunge un oggetto alla cache della sessione.
	 * 
	 * @param cacheName nome della cache.
	 * @param cacheKey chiave dell' oggetto da cachare.
	 * @param o l' oggetto da cachare.
	 * @param sess la sessione.
	 *  
	 */
	public void addtoCache(String cacheName, Object cacheKey, Object o, HttpSession sess)
	{
		Cache c = (Cache)sess.getAttribute(cacheName);
		if (c == null)
			c = new com.raltetix.xweb.cachemgr.localcache.LocalCache(cacheName, lockTimeout_);
    
		// Session entries never expire, because the two-argument put stores -1.
		c.put(cacheKey, o);
    	// Stored again every time, so a newly created cache becomes visible in the session.
    	sess.setAttribute(cacheName, c);
	}
	
	/**
	 * Aggiunge un oggetto che non ha scadenza alla cache.
	 * 
	 * @param cacheName nome della cache.
	 * @param cacheKey chiave dell' oggetto da cachare.
	 * @param o l' oggetto da cachare. 
	 */
	public void addtoCache(String cacheName, Object cacheKey, Object o)
	{    	
    	addtoCache(cacheName, cacheKey, o, new Timestamp(-1) );
    	logger_.debug("The object in cache " + cacheName + " with key '" + cacheKey + "' never expires (expiration time " + new Timestamp(-1) + ")");
	}
	
	/**
	 * Non implementato: l' oggetto non viene aggiunto alla cache.
	 */
	public void addtoCache(String cacheName, Object cacheKey, Object o, boolean readonly)
	{
   	  
	}
	
    /**
     * Invalida la cache.
     * 
     * @param cacheName nome della cache da invalidare.
     */
    public void invalidate(String cacheName)
    { 
        if (caches_.containsKey(cacheName))
        {
        	// Drops the whole cache with its counters. The next addtoCache starts a new empty one.
        	caches_.remove(cacheName);
        	logger_.debug("Invalidate the cache " + cacheName);
        }
        else
            logger_.warn("Requested cache cannot be invalidated.");
        return;                
    }

	public Enumeration getCacheNames()
	{
		return caches_.keys(); 
	}

	public Enumeration getCacheKeys(String cacheName) 
	{
		LocalCache c = (LocalCache)caches_.get(cacheName);
		// A cacheName that is not registered gives an empty enumeration.
		if (c == null)
			return new Vector().elements();
		return c.keys();
	}
    public void init(Node cacheConfigNode) throws Exception
    {
    	Element cacheMgrConfigElement = (Element)cacheConfigNode;
    	// A lock-timeout that is not a number makes Long.parseLong throw NumberFormatException out
    	// of init.
    	lockTimeout_ = Long.parseLong(XMLConfigurator.getParam(cacheMgrConfigElement,"lock-timeout", String.valueOf(DEFAULT_BLOCK_TIMEOUT)));
    }

    public void destroy()
    {}
}
