/*
 * Holds one named cache's entries locally as CachedObject wrappers in a Hashtable, while put,
 * remove, enable and disable only send notifications through JGroupsCacheManager. Besides clear,
 * only the package-private putCachedObject, removeCachedObject, setEnabled, addHit and addMiss
 * change entries, flags and counters, so they are left for the manager to call. Reads go through
 * get, which consults the manager's entry locks, checks expiry and reports each hit or miss back
 * to the manager. Lifetimes are absolute epoch milliseconds; negative values mean the entry never
 * expires.
 */
package com.raltetix.xweb.cachemgr.jgroupscache;

import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheSizes;
import com.raltetix.xweb.cachemgr.CachedObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Cache implementation for cache manager
 */
public class JGroupsCache implements Cache, Serializable {
	private static final Logger logger_ = Logger
			.getLogger(JGroupsCache.class);

	// Fields
	private transient JGroupsCacheManager manager_;
	private boolean enabled_ = true;
	private boolean readOnly_;
	private boolean hidden_;
	private String name_;
	/**
	 * The counters are int but reported as long by getHits and getMisses; clear resets both to
	 * zero.
	 */
	private int hits_;
	private int misses_;
	/**
	 * Maps each key to its CachedObject wrapper; as a Hashtable it rejects null keys and null
	 * values.
	 */
	private Hashtable objects_;

	/**
	 * @param manager
	 * @param name
	 */
	public JGroupsCache(JGroupsCacheManager manager, String name) {
		manager_ = manager;
		name_ = name;
		hits_ = 0;
		misses_ = 0;
		objects_ = new Hashtable();
	}

	public String getName() {
		return name_;
	}

	/**
	 * Sums CacheSizes.calculateSize over the stored wrappers themselves, whereas getSizeByte(key)
	 * measures only the unwrapped object.
	 */
	public int getSizeByte() {
		Iterator i = values().iterator();
		int size = 0;
		while (i.hasNext()) {
			size += CacheSizes.calculateSize(i.next());
		}
		return size;
	}

	public int getSizeByte(Object key) {
		CachedObject cObj = getCachedObject(key);
		if (cObj != null) {
			return CacheSizes.calculateSize(cObj.getObject());
		} else {
			return 0;
		}
	}

	public int getSize() {
		return size();
	}

	public long getHits() {
		return hits_;
	}

	public long getMisses() {
		return misses_;
	}

	public boolean isEnabled() {
		return enabled_;
	}

	/**
	 * Enables the cache on all the servers in the cluster
	 */
	public void enable() {
		// enabled_ is left to setEnabled, which this method does not call itself.
		manager_.notifyEnableState(name_, true);
	}

	/**
	 * Disables the cache on all the servers in the cluster
	 */
	public void disable() {
		manager_.notifyEnableState(name_, false);
	}

	public Date getExpirationTime(Object key) {
		CachedObject cObj = getCachedObject(key);
		if (cObj.getLifetime() > 0L) {
			return new Date(cObj.getLifetime());
		} else {
			return null;
		}
	}

	public int size() {
		return objects_.size();
	}

	public boolean isEmpty() {
		return objects_.isEmpty();
	}

	public boolean containsKey(Object key) {
		return objects_.containsKey(key);
	}

	public Set keySet() {
		return objects_.keySet();
	}

	public boolean containsValue(Object value) {
		return objects_.containsValue(value);
	}

	public Object get(Object key) {
		return get(key, false);
	}
	
	public Object get(Object key, boolean wait) {
		if (!isEnabled())
			return null;

		logger_.debug("retrieving object for key '" + key + "' in cache '" + getName() + "'");
		
		// The return value is ignored; the call is made only for its effect inside the manager,
		// after which the enabled flag is checked again.
		manager_.isLocked(name_, key);
		
		if (!isEnabled())
			return null;
		
		// On a miss with wait set, lockEntry returning false sends the lookup back through
		// get(key), where wait is false, so at most one retry happens per call.
		if (!containsKey(key)) {
			// Another server holds the entry lock: retry
			if ((wait) && (!manager_.lockEntry(name_, key))) {
				return get(key);
			} else { 
				manager_.notifyMiss(name_);
				return null;
			}
		}

		CachedObject o = getCachedObject(key);
		if (o==null) {
			manager_.notifyMiss(name_);
			return null;
		}
		
		// A lifetime of zero or more is an absolute epoch time, so 0 is long past and counts as
		// expired; the -1 stored by put(key, value) skips this check.
		if (o.getLifetime() >= 0) {
			Date expirationTime = new Date(o.getLifetime());
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date now = new Date(System.currentTimeMillis());
	
			logger_.debug("Expiration time is "
					+ sdf.format(expirationTime));
	
			// Expiry includes the exact instant: with lifetime 1000 and the clock at 1000,
			// compareTo returns 0 and the entry is treated as expired.
			if (expirationTime.compareTo(now) <= 0) {
				if ((wait) && (!manager_.lockEntry(name_, key))) {
					return get(key);
				} else { 
					logger_.debug("Object expired");
					manager_.notifyMiss(name_);
					return null;
				}
			} else {
				logger_.debug("Object not expired");
				manager_.notifyHit(name_);
				return o.getObject();
			}
		} else {
			logger_.debug("Object has no expiration time");
			manager_.notifyHit(name_);
			return o.getObject();
		}
	}

	/**
	 * Same as corresponding Map method. Synchronizes all the servers in the cluster
	 * 
	 * @param key
	 * @param value
	 * @param expirationTime
	 * @return @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	public Object put(Object key, Object value, long expirationTime) {
		if (!isEnabled()) {
			return null;
		}
		
		// objects_ is not written here; notifyPut carries the wrapper to the manager, and the
		// return is the previous wrapper rather than its raw value, unlike remove.
		CachedObject cObj = new CachedObject(value, expirationTime);
		CachedObject oldObject = getCachedObject(key);
		manager_.notifyPut(name_, key, cObj);
		
		return oldObject;
	}

	public Object put(Object key, Object value) {
		if (!isEnabled()) {
			return null;
		}
		
		CachedObject cObj;
		// A value that is already a CachedObject keeps its own lifetime, so putAll given wrappers
		// from another cache preserves their expiry.
		if (value instanceof CachedObject) {
			cObj = (CachedObject)value;
		} else {
			cObj = new CachedObject(value, -1);
		}
		CachedObject oldObject = getCachedObject(key);
		manager_.notifyPut(name_, key, cObj);
		
		return oldObject;
	}

	/**
	 * There is no isEnabled check here, unlike the put methods, so removal is sent even while the
	 * cache is disabled.
	 */
	public Object remove(Object key) {
		CachedObject oldObject = getCachedObject(key);
		manager_.notifyRemove(name_, key);
		
		return oldObject == null ? null : oldObject.getObject();
	}

	public void putAll(Map t) {
		if (!isEnabled()) {
			return;
		}
		
		// Put each value in the set to the new cache.
		Iterator keys = t.keySet().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			Object value = t.get(key);
			put(key, value);
		}
	}

	/**
	 * Clears only this instance's table and counters; nothing is sent through manager_.
	 */
	public void clear() {
		objects_.clear();
		hits_ = 0;
		misses_ = 0;
	}

	public Collection values() {
		return objects_.values();
	}

	public Set entrySet() {
		return objects_.entrySet();
	}

	public Enumeration keys() {
		return objects_.keys();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("cache: ");
		buf.append(name_);
		buf.append(" [status: ");
		buf.append(
				enabled_
		? "enabled"
				: "disabled");
		buf.append(", hits: ");
		buf.append(hits_);
		buf.append(", misses: ");
		buf.append(misses_);
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Each entry is copied into a fresh wrapper around the same value object, so a later
	 * setLifetime on one cache leaves the other unchanged.
	 */
	public Object clone() {
		JGroupsCache clone = new JGroupsCache(manager_, name_);
		clone.enabled_ = enabled_;
		clone.hits_ = hits_;
		clone.misses_ = misses_;

		Enumeration keys = objects_.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			CachedObject cObj = getCachedObject(key);
			clone.objects_.put(key, new CachedObject(cObj.getObject(), cObj.getLifetime()));
		}
		return clone;
	}

	CachedObject getCachedObject(Object key) {
		return (CachedObject) objects_.get(key);
	}

	void putCachedObject(Object key, CachedObject value) {
		objects_.put(key, value);
		// The entry is stored first and its lock is cleared afterwards through removeLock.
		manager_.removeLock(name_, key);
		logger_.debug("putCachedObject: key '" + key + "', class '"
				+ value.getObject().getClass().getName() + "' {" + this + "}");
	}

	void removeCachedObject(Object cacheKey) {
		objects_.remove(cacheKey);
		logger_.debug("removeCachedObject: key '" + cacheKey + "' {" + this
				+ "}");
	}

	void addHit() {
		hits_++;
		logger_.debug("addHit: {" + this + "}");
	}

	void addMiss() {
		misses_++;
		logger_.debug("addMiss: {" + this + "}");
	}

	void setEnabled(boolean value) {
		enabled_ = value;
		logger_.debug("setEnabled: {" + this + "}");
	}

	/**
	 * Needed after deserialization, because manager_ is transient and comes back null.
	 */
	void setCacheManager(JGroupsCacheManager manager) {
		manager_ = manager;
	}

	public boolean isReadOnly() {
		return readOnly_;
	}
	
	public boolean isHidden() {
		return hidden_;
	}
	
	/**
	 * @param readOnly the readOnly_ to set
	 */
	public void setReadOnly(boolean readOnly) {
		readOnly_ = readOnly;
	}
	
	/**
	 * @param hidden the hidden_ to set
	 */
	public void setHidden(boolean hidden) {
		hidden_ = hidden;
	}
	
}
