/*
 * Identifies one cache entry by cache name and key and also serves as a monitor. equals and
 * hashCode cover the same two fields, so instances work as map keys. customWait and
 * customNotifyAll let threads wait for that entry.
 */
package com.raltetix.xweb.cachemgr;

import com.raltetix.webcomp.utils.HashCodeUtil;

import java.io.Serializable;

/**
 * Class used in a hashmap to check if some objects are declared in a cache.
 * 
 */
public class Lock implements Serializable {
	private String cacheName_;
	private Object key_;
	private boolean notified_ = false;
	public Lock(String cacheName, Object key) {
		cacheName_ = cacheName;
		key_ = key;
	}

	public int hashCode() {
		int result = 23;
        result = HashCodeUtil.hash( result, cacheName_);
        result = HashCodeUtil.hash( result, key_ );
        return result;
    }
	
	public boolean equals(Object obj) {
		if (obj instanceof Lock) {
			Lock that = (Lock) obj;
			return (cacheName_.equals(that.cacheName_) &&
					key_.equals(that.key_));
		}
		return false;
	}
	
	public String toString() {
		return new StringBuilder(String.valueOf(cacheName_)).append("|").append(key_.toString()).toString();
	}
	
	/**
	 * Like Object.wait, this must run while holding this object's monitor. notified_ is reset
	 * first, so the result is true only if customNotifyAll ran during the wait, and false on a
	 * plain timeout.
	 */
	public boolean customWait(long timeout) throws InterruptedException {
		notified_ = false;
		wait(timeout);
		return notified_;
	}

	public void customNotifyAll() {
		notified_ = true;
		notifyAll();
	}
}
