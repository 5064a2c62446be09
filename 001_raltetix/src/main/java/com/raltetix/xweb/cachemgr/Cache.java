package com.raltetix.xweb.cachemgr;

import java.util.Date;
import java.util.Map;

/**
 * Interface for cache implementation. Each cache is part of a cache handler.
 * 
 */
public interface Cache extends Map {

	/**
	 * @return the cache name
	 */
	String getName();

	/**
	 * @return the cache size in bytes
	 */
	int getSizeByte();

	/**
	 * Returns the approximate size in bytes of the cached object
	 * 
	 * @param key
	 *            object key
	 * @return the approximate size in bytes of the cached object
	 */
	int getSizeByte(Object key);

	/**
	 * @return The number of entries in the cache
	 */
	int getSize();

	/**
	 * @return the number of hits for the cache
	 */
	long getHits();

	/**
	 * @return the number of misses for the cache
	 */
	long getMisses();
	
	/**
	 * Return if the cache is enabled
	 * @return true if the cache is enabled
	 */
	boolean isEnabled();

	/**
	 * Enable the cache.
	 */
	void enable();

	/**
	 * Disable the cache.
	 */
	void disable();
	
	/**
	 * Get object expiration time.
	 * @param key object key
	 * @return the object expiration time or null if the object has no expiration time
	 */
	Date getExpirationTime(Object key);

	/**
	 * Same as corresponding Map method
	 * 
	 * @param key
	 * @param value
	 * @param expirationTime
	 * @return @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	Object put(Object key, Object value, long expirationTime);

	/**
	 * Same as corresponding Map method
	 * 
	 * @param key
	 * @return @see java.util.Map#get(java.lang.Object)
	 */
	Object get(Object key);

	/**
	 * Same as corresponding Map method
	 * 
	 * @param key
	 * @param wait
	 *            if true, wait for the object in the cache it hasn't been
	 *            inserted yet
	 * @return @see java.util.Map#get(java.lang.Object)
	 */
	Object get(Object key, boolean wait);

	/**
	 * If read only then caches cannot be updated
	 */
	boolean isReadOnly();

	/**
	 * If read only then caches cannot be updated
	 */
	void setReadOnly(boolean val);

	/**
	 * When hidden caches are not listed by the cache viewer
	 */
	boolean isHidden();

	/**
	 * When hidden caches are not listed by the cache viewer
	 */
	void setHidden(boolean val);
}
