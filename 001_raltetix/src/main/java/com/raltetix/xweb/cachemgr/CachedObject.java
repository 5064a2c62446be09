package com.raltetix.xweb.cachemgr;

import java.io.Serializable;

/**
 * This class is the envelope of the cached object : it wraps the object stored
 * and its expiration time.
 * 
 */
public class CachedObject implements Serializable, Cloneable{
	/**
	 * Holds an absolute expiry instant in millis, since JGroupsCache compares it with the current
	 * time. A negative value means the object never expires.
	 */
	private long lifetime_;
	private Object object_;
	
	/**
	 * Construct a <code>CachedObject</code> having the given <code>Object</code>
	 * and expiration time. An expiration time <strong>less than 0</strong> means
	 * that the object has no expiration time.
	 * 
	 * @param object  the <code>Object</code> to put into this wrapper.
	 * @param lifetime  the expiration time of the object to put into this wrapper.
	 * 					An expiration time <strong>less than 0</strong> means
	 * 					that the object has no expiration time.
	 */
	public CachedObject(Object object, long lifetime) {
		object_ = object;
		lifetime_ = lifetime;
	}

	/**
	 * Return the object stored into this wrapper.
	 * 
	 * @return the object stored into this wrapper.
	 */
	public Object getObject() {
		return object_;
	}

	/**
	 * Set the object stored into this wrapper.
	 * 
	 * @param object  <code>Object</code> to set as stored object
	 */
	public void setObject(Object object) {
		object_ = object;
	}

	/**
	 * Return the expiration time of the object stored into this wrapper.
	 * 
	 * @return the expiration time of the object stored into this wrapper.
	 */
	public long getLifetime() {
		return lifetime_;
	}

	/**
	 * @param l the expiration time of the stored object
	 */
	public void setLifetime(long l) {
		lifetime_ = l;
	}

    public String toString() {
        return object_.toString()+"["+lifetime_+"]";
    }

    /**
     * Compares only the wrapped objects and ignores the lifetime. A non-wrapper argument is
     * compared directly, so a wrapper equals its own raw value.
     */
    public boolean equals(Object obj)
    {
       if(!(obj instanceof CachedObject))
          return object_.equals(obj);
       
       return object_.equals( ((CachedObject)obj).getObject());
    }
}
