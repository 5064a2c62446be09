/*
 * Implements the manager so that it keeps nothing: every store and invalidate call does nothing,
 * lookups return null, size queries return 0 and all flag queries return false.
 * CacheManagerInitializer creates one when the configuration has no cacheMgr element, and also
 * uses one as its initial static value.
 */
package com.raltetix.xweb.cachemgr;

import java.sql.Timestamp;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

/**
 * Default cache manager - used when no cache manager is configured with
 * CacheManagerInitializer
 * 
 * <br/>
 */
public class DefaultCacheManager implements CacheManager {
	/**
	 * One shared instance that getCache hands out for every cache name.
	 */
	DefaultCache defaultCache_ = new DefaultCache();
	
	public Object getCachedObject(String cacheName, Object cacheKey) {
		return null;
	}
	public void addtoCache(String cacheName, Object cacheKey, Object obj, Timestamp expire) {
	}
	public void addtoCache(String cacheName, Object cacheKey, Object obj) {
	}
	public void addtoCache(String cacheName, Object cacheKey, Object obj, HttpSession session) {
	}
	public void invalidate(String cacheName) {
	}
	public Object getCachedObject(String cacheName, Object cacheKey,HttpSession session) {
		return null;
	}
	/**
	 * Callers get null here, not an empty enumeration, so they must check before iterating.
	 */
	public Enumeration getCacheNames() {
		return null;
	}
	public Enumeration getCacheKeys(String cacheName) {
		return null;
	}
	public int getCacheSize(String cacheName, Object key) {
		return 0;
	}
	public boolean isCacheEnable(String cacheName) {
		return false;
	}
	/**
	 * Unlike addCache, which returns null, any name here yields the same defaultCache_, so callers
	 * always receive a non-null Cache.
	 */
	public Cache getCache(String cacheName) {
		return defaultCache_;
	}
	public void init(Node cacheConfigNode) throws Exception {
	}
	public void destroy() {
	}
	public boolean isCacheHidden(String cacheName) {
		return false;
	}
	public boolean isCacheReadOnly(String cacheName) {
		return false;
	}
	public void addtoCache(String cacheName, Object cacheKey, Object obj,
			boolean expire) {
	}
	public Cache addCache(String cacheName) {
		return null;
	}
}
