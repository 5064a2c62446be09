/*
 * Declares a registry of named caches in which callers address an entry by cache name plus key.
 * Values are stored with a Timestamp, a boolean, an HttpSession or nothing as the extra argument,
 * and read back with or without a session. Per-cache enabled, hidden and read-only flags can be
 * queried. CacheManagerInitializer instantiates an implementation, calls init with the
 * configuration node when one exists, and calls destroy on termination.
 */
package com.raltetix.xweb.cachemgr;

import java.sql.Timestamp;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

/**
 * Interface for a cache manager.
 * 
 */
public interface CacheManager {
	/**
	 * Servlet context attribute name under which CacheManagerInitializer publishes the active
	 * manager and later removes it.
	 */
	public static final String CACHE_MGR="CACHE_MGR";
	
	public Object getCachedObject(String cacheName, Object cacheKey);
	public Cache addCache(String cacheName);
	public void addtoCache(String cacheName, Object cacheKey, Object obj, Timestamp expire);
	public void addtoCache(String cacheName, Object cacheKey, Object obj, boolean expire);
	public void addtoCache(String cacheName, Object cacheKey, Object obj, HttpSession session);
	public void addtoCache(String cacheName, Object cacheKey, Object obj);
	public void invalidate(String cacheName);
	public Object getCachedObject(String cacheName, Object cacheKey,HttpSession session);
	public Enumeration getCacheNames();
	public Enumeration getCacheKeys(String cacheName);
	public int getCacheSize(String cacheName, Object key);
	public boolean isCacheEnable(String cacheName);
	public boolean isCacheHidden(String cacheName);
	public boolean isCacheReadOnly(String cacheName);
	public Cache getCache(String cacheName);
	public void init(Node cacheConfigNode) throws Exception;
	public void destroy();
}
