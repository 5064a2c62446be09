/*
 * A named in-memory cache built on Hashtable that wraps each value in a CachedObject carrying an
 * absolute expiration time, with new Timestamp(-1).getTime() (that is, -1) as the never-expires
 * marker. The public put methods keep a running byte estimate from CacheSizes and store through a
 * private put that removes the key's Lock and wakes its waiters. get first waits out any Lock on
 * the key, then counts a hit or a miss by comparing the expiration with the clock. With
 * lockOnMiss, a miss makes the caller register a Lock, so other readers block until that caller
 * puts the value or lockTimeout_ passes.
 */
package com.raltetix.xweb.cachemgr.localcache;

import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheSizes;
import com.raltetix.xweb.cachemgr.CachedObject;
import com.raltetix.xweb.cachemgr.Lock;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class LocalCache
	extends Hashtable 
	implements Cache
{

	private static final long serialVersionUID = 34316757445345L;
	private static final Logger logger_ = Logger.getLogger(LocalCache.class);

	private long cacheHits_;
	private long cacheMisses_;
	/**
	 * Running byte estimate: raised and lowered by put and remove, reset to 0 by clear and
	 * disable.
	 */
	private int cacheSize_; 
	private boolean enabled_ = true;
	private boolean readOnly_ = false;
	private boolean hidden_ = false;
	/**
	 * Key to Lock; a present entry means one thread has claimed the job of producing that key's
	 * value.
	 */
	private Map locks_ = Collections.synchronizedMap(new HashMap());
	private String name_;
	private long lockTimeout_;
	

	protected LocalCache(String name, long lockTimeout)
	{
		cacheSize_ = 0;		
		cacheHits_ = 0;
		cacheMisses_ = 0;
		name_ = name;
		lockTimeout_ = lockTimeout;	
	}
	
	/**
	 * Stores with the -1 never-expires marker. Returns the previous value, or null when there was
	 * none or the cache is disabled (nothing is stored then).
	 */
	public synchronized Object  put(Object key, Object value)
	{
		if (!isEnabled())
			return null;

		CachedObject oldCachedObject = (CachedObject)super.get(key);
		CachedObject cachedObject = new CachedObject(value, new Timestamp(-1).getTime());
		// The new size is added before the old one is subtracted: an entry of 100 at total 100
		// replaced by a 40-byte value goes 100 → 140 → 40.
		cacheSize_ += CacheSizes.calculateSize(value);	
        put(key, cachedObject);
        if (oldCachedObject != null)
        {
        	if (oldCachedObject.getObject() != null)
        		cacheSize_ -= CacheSizes.calculateSize(oldCachedObject.getObject());
        	return oldCachedObject.getObject();
        }
        return null;
	}
	
	/**
	 * expirationTime is an absolute epoch-millisecond instant, compared against
	 * System.currentTimeMillis() in get.
	 */
	public synchronized Object put(Object key, Object value, long expirationTime)
	{
		if (!isEnabled())
			return null;

		CachedObject oldCachedObject = (CachedObject)super.get(key);
		CachedObject cachedObject = new CachedObject(value, expirationTime);
		cacheSize_ += CacheSizes.calculateSize(value);
        put(key, cachedObject);
        if (oldCachedObject != null)
        {
        	if (oldCachedObject.getObject() != null)
        		cacheSize_ -= CacheSizes.calculateSize(oldCachedObject.getObject());
        	return oldCachedObject.getObject();
        }
        return null;
	}
	
	private Object put(Object key, CachedObject object)
	{
		Object oldObject = super.put(key, object);
		logger_.debug("removing lock on key: " + key);
		// The lock is removed only after super.put, so threads woken here find the new value on
		// their retry.
		removeLock(key);
		return oldObject;		
	}
	
	public Object get(Object key)
	{	
		return get(key, false);
	}

	public Object get(Object key, boolean lockOnMiss)
	{	
		if (!isEnabled())
			return null;

		// The result is ignored; the call only blocks while another thread holds a Lock on this
		// key.
		isLocked(key);
		CachedObject cachedObject = (CachedObject)super.get(key);
		if (cachedObject != null)
		{		
			Date expirationTime = new Date(cachedObject.getLifetime());
			Date now = new Date(System.currentTimeMillis());
			Date never = new Date(new Timestamp(-1).getTime());
			if (!expirationTime.equals(never))
			{
				// Expired only when strictly earlier than now; an expiration equal to the current
				// millisecond is still a hit.
				if (expirationTime.compareTo(now) < 0)	// expirada
				{
					// A false from lockEntry means this thread waited and was woken by a producer,
					// so it rereads with a plain get that cannot lock again. A true means it owns
					// the lock, or gave up waiting, and must produce the value itself.
					if (lockOnMiss && !lockEntry(key))
						return get(key);	// this thread is  waked up from the lockEntry and the object is produced from another thread
					else
					{
						logger_.debug("The object is expired");
						cacheMisses_++;
						return null;	// cache miss
					}
				}
				else
				{
					logger_.debug("The object is not expired");
					cacheHits_++;
					return cachedObject.getObject();
				}
			}
			else
			{
				logger_.debug("The object never expires");
				cacheHits_++;
				return  cachedObject.getObject();
			}
		}
		else
		{					
			if (lockOnMiss && !lockEntry(key))
				return get(key);	// this thread is  waked up from the lockEntry and the object is produced from another thread
			else
			{
				logger_.debug("The object is not in cache, lock acquired on key " + key + " to produce a new object");
				cacheMisses_++;
				return  null;
			}
		}
	}
	
	/**
	 * Returns true when woken, or when interrupted, and false on timeout or when no Lock exists.
	 */
	private boolean isLocked(Object key)
	{
		Lock lock = (Lock)locks_.get(key);
		if (lock != null)
		{
			synchronized(lock)
			{
				try
				{
					logger_.debug("Thread " + Thread.currentThread().getName() + " waiting for object " + lock);
                                        if (lock.customWait(lockTimeout_) == false)
					{						
						logger_.warn("lock timeout reached waiting for key " + key + " in cache " + name_);            
						return false;
					}
		
					logger_.debug("Thread " + Thread.currentThread().getName() + " awakened");
					return true;
				}
				catch(InterruptedException exc)
				{
					logger_.error("Thread interrupted", exc);
					return true;
				}
			}
		}
		return false;	
	}
	
	/**
	 * Returns true when the caller should produce the value: it created the Lock, the wait timed
	 * out, or it was interrupted. Returns false only after being notified.
	 */
	private boolean lockEntry(Object key)
	{	
		Lock lock = (Lock)locks_.get(key);
		if (lock != null)
		{
			synchronized(lock)
			{
				try
				{
					logger_.debug("Thread " + Thread.currentThread().getName() + " waiting for object " + key);
                                        if (lock.customWait(lockTimeout_) == false)
					{						
						logger_.warn("lock timeout reached");            
						return true;
					}
		
					logger_.debug("Thread " + Thread.currentThread().getName() + " awakened");
					return false;
				}
				catch(InterruptedException exc)
				{
					logger_.error("Thread interrupted", exc);
					return true;
				}
			}
		}
		// Check and insert run under the cache monitor, so only one thread creates the Lock. A
		// thread that finds one already present waits on it instead, outside the monitor.
		boolean created;
		synchronized (this)
		{
			created = !locks_.containsKey(key);
			if (created)
				locks_.put(key, new Lock(name_, key));
		}
		if (!created)
			return lockEntry(key);
		return true;
	}
	
	private void removeLock(Object key)
	{
		Lock lock = (Lock)locks_.remove(key);
		if (lock != null)
		{
			synchronized(lock)
			{
				logger_.debug("Notifying object " + lock);				
                                // notifyAll wakes every thread waiting in isLocked and in
                                // lockEntry at once.
                                lock.customNotifyAll();
			}
		}		
	}
	
	/**
	 * Subtracts the removed value's size; returns null and changes nothing when the key is absent.
	 */
	public synchronized Object remove(Object key)
	{
		CachedObject cacheObject = (CachedObject)super.get(key);
		if (cacheObject == null)
			return null;
		super.remove(key);
		int objectSize = CacheSizes.calculateSize(cacheObject.getObject());
        cacheSize_ -= objectSize;
		return cacheObject.getObject();		
	}
	
	public synchronized void clear()
	{
		super.clear();
		cacheHits_ = 0;
		cacheMisses_ = 0;
		cacheSize_ =  0;
	}
	
	public boolean isEmpty()
	{
		return super.isEmpty();
	}
	
	public synchronized void putAll(Map map)
	{
		super.putAll(map);
	}
	
	public String getName()
	{
		return name_;
	}
	
	/**
	 * Entry count, not bytes; compare getSizeByte.
	 */
	public int getSize()
	{
		return super.size();		
	}
	
	public long getHits()
	{
		return cacheHits_;	
	}
	
	public long getMisses()
	{
		return cacheMisses_;
	}
	
	public int getSizeByte()
	{
		return cacheSize_;		
	}
	
	public Set keySet()
	{
		return super.keySet();		
	}
	
	public void enable()
	{
		enabled_ = true;		
	}
	
	
	/**
	 * Drops entries and the byte total but keeps hit and miss counts; enable does not restore the
	 * dropped entries.
	 */
	public void disable()
	{
		enabled_ = false;
		cacheSize_ =  0;
		super.clear();		
	}
	
	public boolean isEnabled()
	{
		return enabled_;
	}
	
	/**
	 * Returns null both for an absent key and for a never-expiring entry.
	 */
	public Date getExpirationTime(Object key)
	{
		CachedObject cachedObject = (CachedObject)super.get(key);
		if (cachedObject != null)
		{		
			Date expirationTime = new Date(cachedObject.getLifetime());
			Date never = new Date(new Timestamp(-1).getTime());
			if (!expirationTime.equals(never))
			{
				return expirationTime;
			}
			else
				return  null;
		}
		else
			return null;		
	}
	
	/**
	 * Recomputes the size from the stored value, giving 0 for an absent key.
	 */
	public int getSizeByte(Object key)
	{
		CachedObject cachedObject = (CachedObject)super.get(key);
		if (cachedObject != null)
		{
			return CacheSizes.calculateSize(cachedObject.getObject());		
		}
		else
			return 0;		
	}
	
	public boolean isReadOnly()
	{
		return readOnly_;
	}
	public boolean isHidden()
	{
		return hidden_;
	}
	
	public void setReadOnly(boolean val)
	{
		readOnly_ = val;
	}
	
	public void setHidden(boolean val)
	{
		hidden_ = val;
	}
}
