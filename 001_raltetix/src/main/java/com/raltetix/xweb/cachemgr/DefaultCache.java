/*
 * An always-empty, always-disabled Cache. Its map view is empty, puts are discarded and gets
 * return null. Sizes, hits and misses are always 0, and the enable, disable and flag setters
 * change nothing.
 */
package com.raltetix.xweb.cachemgr;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * The cache of DefaultCacheManager: always disabled and empty, it discards what is put and
 * misses on every get.
 */
public class DefaultCache extends AbstractMap implements Cache {

	public String getName() {
		return "default";
	}

	/**
	 * AbstractMap derives size, isEmpty, containsKey and iteration from this set, so the empty set
	 * makes all of them report an empty map.
	 */
	public Set entrySet() {
		return Collections.EMPTY_SET;
	}

	/**
	 * AbstractMap.put would throw UnsupportedOperationException; returning null instead reports
	 * that no previous value was replaced.
	 */
	public Object put(Object key, Object value) {
		return null;
	}

	public Object put(Object key, Object value, long expirationTime) {
		return null;
	}

	public Object get(Object key) {
		return null;
	}

	public Object get(Object key, boolean wait) {
		return null;
	}

	public int getSizeByte() {
		return 0;
	}

	public int getSizeByte(Object key) {
		return 0;
	}

	public int getSize() {
		return 0;
	}

	public long getHits() {
		return 0;
	}

	public long getMisses() {
		return 0;
	}

	public boolean isEnabled() {
		return false;
	}

	public void enable() {
	}

	public void disable() {
	}

	public Date getExpirationTime(Object key) {
		return null;
	}

	public boolean isReadOnly() {
		return false;
	}

	public void setReadOnly(boolean val) {
	}

	public boolean isHidden() {
		return false;
	}

	public void setHidden(boolean val) {
	}
}
