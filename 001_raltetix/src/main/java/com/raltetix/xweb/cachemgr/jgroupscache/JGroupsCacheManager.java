/*
 * Keeps named caches replicated across a JGroups process group, acting as the CacheManager for one
 * member. Public cache calls do not edit the local tables directly. They go out as group RPCs
 * through the notify methods, and the members, this one included, apply them in the underscore
 * handlers that change caches_ and locks_. A joining member pulls the whole cache table from the
 * group through getState and setState, and init blocks until that state arrives or the timeout
 * passes. Entry locks are broadcast to the group, waited on through each stored Lock's monitor,
 * and released on this member by removeLock.
 */
package com.raltetix.xweb.cachemgr.jgroupscache;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManager;
import com.raltetix.xweb.cachemgr.CachedObject;
import com.raltetix.xweb.cachemgr.Lock;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.MessageListener;
import org.jgroups.View;
import org.jgroups.blocks.MethodCall;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.util.Util;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves as message listener, membership listener and RPC target of its own dispatcher, so remote
 * calls to the underscore methods land on this instance.
 */
public class JGroupsCacheManager 
implements CacheManager, MessageListener, MembershipListener{

    private static final Logger logger_ = Logger.getLogger(JGroupsCacheManager.class);     

    /**
     * Colon-separated protocol layers, each with its parameters in parentheses. It is used when
     * the configuration has no protocol-stack entry, and always by init(). It includes
     * pbcast.STATE_TRANSFER, the layer that serves the getState requests made in both init
     * methods.
     */
    private static final String DEFAULT_PROTOCOL_STACK = "UDP(mcast_addr=228.1.2.3;mcast_port=45566;ip_ttl=0)"
                    + ":PING(timeout=5000;num_initial_members=6)"
                    + ":FD_SOCK"
                    + ":VERIFY_SUSPECT(timeout=1500)"
                    + ":pbcast.NAKACK(gc_lag=5;retransmit_timeout=3000)"
                    + ":UNICAST(timeout=5000)"
                    + ":pbcast.STABLE(desired_avg_gossip=10000)"
                    + ":FRAG(down_thread=false;up_thread=false)"
                    + ":pbcast.GMS(join_timeout=5000;join_retry_timeout=2000;shun=false;print_local_addr=true)"
                    + ":pbcast.STATE_TRANSFER";
    private static final String DEFAULT_GROUP_NAME = "XWebCacheCluster";

    private static final long DEFAULT_STATE_TIMEOUT = 5000;
    private static final long DEFAULT_BLOCK_TIMEOUT = 5000;


    /**
     * Current group members, refilled in place by viewAccepted; main reads its size to tell
     * whether this member is alone.
     */
    Vector listeners_ = new Vector();
    Vector viewListeners_ = new Vector();
    Vector members_ = new Vector();
    Channel channel_ = null;
    RpcDispatcher disp_ = null;
    /**
     * Cache name to JGroupsCache. It is written by the remote handlers and replaced wholesale by
     * setState.
     */
    Hashtable caches_;
    /**
     * Each Lock is stored as both key and value, so a lookup with an equal, freshly built Lock
     * returns the stored instance whose monitor waiters use.
     */
    Hashtable locks_;
    /**
     * Milliseconds a thread waits on a held lock in isLocked and lockEntry.
     */
    private long lockTimeout_;
    private transient boolean send_message = false;
    /**
     * Set by setState so init does not start waiting after the state has already been applied.
     */
    private boolean stateReceived_ = false;

    /**
     * Initializes the cache manager: reads the protocol stack, group name and
     * timeouts from the configuration element, joins the group and waits for
     * the group state to be transferred.
     *
     * @param cacheMgrConfigNode      the configuration element of the cache manager
     */
    public void init(Node cacheMgrConfigNode) throws Exception {
        // Fresh tables are created before the channel exists, because remote handlers and setState
        // may run as soon as connect returns.
        caches_ = new Hashtable();
        locks_ = new Hashtable();

        Element cacheMgrConfigElement= (Element) cacheMgrConfigNode;

        // 1. retrieve parameters from configuration
        String props = XMLConfigurator.getParam(cacheMgrConfigElement, "protocol-stack",DEFAULT_PROTOCOL_STACK);
        String groupName = XMLConfigurator.getParam(cacheMgrConfigElement, "group-name",DEFAULT_GROUP_NAME);
        // A non-numeric state-timeout or lock-timeout value makes parseLong throw, and init fails
        // before any channel is created.
        long timeout = Long.parseLong(XMLConfigurator.getParam(cacheMgrConfigElement, "state-timeout",String.valueOf(DEFAULT_STATE_TIMEOUT)));
        // Defaults to 5000 ms when lock-timeout is absent.
        lockTimeout_ = Long.parseLong(XMLConfigurator.getParam(cacheMgrConfigElement, "lock-timeout",String.valueOf(DEFAULT_STATE_TIMEOUT)));

        // 2. channel creation
        channel_ = new JChannel(props);

        // 3. dispatcher registration and channel connection
        disp_ = new RpcDispatcher(channel_, this, this, this);
        // The dispatcher is built before connect so that it is already registered when the first
        // view and incoming calls arrive. Connecting must come before getState, which asks the
        // group for its state.
        channel_.connect(groupName);

        // 4. state retrieval
        channel_.setOpt(Channel.GET_STATE_EVENTS, new Boolean(true));
        // Returns false when there is no other member to supply state, as for the first member of
        // the group. setState then does not run, and the wait below is skipped.
        boolean rc = channel_.getState(null, timeout);

        // Locking on this pairs with the notify in setState. Checking stateReceived_ inside the
        // lock covers a setState that finished before this block, which would otherwise leave the
        // thread waiting the full timeout.
        synchronized (this) {
            logger_.debug("Main thread is waiting");
            if (rc && !stateReceived_) {
                // Bounded by the same state timeout, so init returns even if setState never runs.
                this.wait(timeout);
            }
            logger_.debug("Main thread waked");
        }

        if (rc) {
            logger_.info("Group state was retrieved successfully");
        }else {
            logger_.info("Group state could not be retrieved (must be first member in group)");
        }

        logger_.debug("JGroupsCacheManager initialized");
    }
    /**
     * Same startup as init(Node), with every parameter at its default. It does not wait for
     * setState, so the transferred state may be applied after this method returns.
     */
    public void init() throws Exception {
        caches_ = new Hashtable();
        locks_ = new Hashtable();

        // 1. default parameters
        String props = JGroupsCacheManager.DEFAULT_PROTOCOL_STACK;
        String groupName = JGroupsCacheManager.DEFAULT_GROUP_NAME;
        long timeout = JGroupsCacheManager.DEFAULT_STATE_TIMEOUT;

        lockTimeout_ = JGroupsCacheManager.DEFAULT_STATE_TIMEOUT;

        // 2. channel creation
        channel_ = new JChannel(props);

        // 3. dispatcher registration and channel connection
        disp_ = new RpcDispatcher(channel_, this, this, this);
        channel_.connect(groupName);

        // 4. state retrieval
        channel_.setOpt(Channel.GET_STATE_EVENTS, new Boolean(true)); 
        boolean rc = channel_.getState(null, timeout);
        if (rc) {
            logger_.info("Group state was retrieved successfully");
        }else {
            logger_.info("Groups state could not be retrieved (must be first member in group)");
        }

        logger_.debug("JGroupsCacheManager initialized");
    }

    /**
     * The channel is closed before the dispatcher is stopped. Nulling both afterwards makes a
     * second destroy call do nothing.
     */
    public void destroy() {
        if (channel_ != null) {
            channel_.close();
            disp_.stop();
        }

        channel_= null;
        disp_ = null;
    }

    /**
     * getCachedObject.
     *
     * @param cacheName a <code>String</code> value
     * @param cacheKey an <code>Object</code> value
     * @return an <code>Object</code> value
     */
    public Object getCachedObject(final String cacheName, final Object cacheKey) {
        Cache cache = getCache(cacheName);    
        if (cache == null) {
            return null;
        }else {
            return cache.get(cacheKey);
        }
    }

    /**
     * addCache.
     *
     * @param cacheName a <code>String</code> value
     * @return a <code>Cache</code> value

     */
    public Cache addCache(final String cacheName) {
        Cache cache = getCache(cacheName);
        if (cache == null) {
            cache = new JGroupsCache(this,cacheName);
            // The new cache is broadcast instead of stored here; this member's copy is added when
            // the broadcast reaches its own _put handler.
            notifyPut(cacheName, (JGroupsCache)cache);

            logger_.debug("Creata nuova Cache: " + cacheName);
        }else {
            logger_.debug("Cache non creata perche' gia' esiste: " + cacheName);
        }

        // Returns whatever is stored locally after the broadcast, not the object built above.
        return getCache(cacheName);
    }

    /**
     * addtoCache.
     *
     * @param cacheName a <code>String</code> value
     * @param cacheKey an <code>Object</code> value
     * @param o an <code>Object</code> value
     * @param expire a <code>Timestamp</code> value
     */
    public void addtoCache(final String cacheName,
            final Object cacheKey, final Object o, final Timestamp expire) 
    {
        // A missing cache is created and announced to the group before the entry is put. The
        // expiry is passed as epoch milliseconds, and a null expire throws NullPointerException.
        Cache cache = getCache(cacheName);
        if (cache == null) {
            cache = new JGroupsCache(this,cacheName);
            notifyPut(cacheName, (JGroupsCache)cache);
        }    
        cache.put(cacheKey, o, expire.getTime());
    }

    /**
     * addtoCache.
     *
     * @param cacheName a <code>String</code> value
     * @param cacheKey an <code>Object</code> value
     * @param o an <code>Object</code> value
     */
    public void addtoCache(final String cacheName,
            final Object cacheKey, final Object o) 
    {
        Cache cache = getCache(cacheName);
        if (cache == null) {
            cache = new JGroupsCache(this,cacheName);
            notifyPut(cacheName, (JGroupsCache)cache);
        }    
        cache.put(cacheKey, o);
    }

    /**
     * addtoCache.
     *
     * @param cacheName a <code>String</code> value
     * @param cacheKey an <code>Object</code> value
     * @param o an <code>Object</code> value
     * @param readonly a <code>boolean</code> value
     */
    public void addtoCache(final String cacheName,
            final Object cacheKey, final Object o, final boolean readonly) 
    {
        Cache cache = getCache(cacheName);
        if (cache == null) {
            cache = new JGroupsCache(this,cacheName);
            // The flag is set before notifyPut so it is already on the object being sent. The call
            // below also applies it to a cache that already existed.
            cache.setReadOnly(readonly);
            notifyPut(cacheName, (JGroupsCache)cache);
        }    
        cache.setReadOnly(readonly);
        cache.put(cacheKey, o);
    }


    /**
     * addtoCache. Session-bound caching is not supported; does nothing.
     *
     * @param cacheName a <code>String</code> value
     * @param cacheKey an <code>Object</code> value
     * @param o an <code>Object</code> value
     * @param sess a <code>HttpSession</code> value

     */
    public void addtoCache(final String cacheName,
            final Object cacheKey, final Object o, final HttpSession sess) 
    {
    }

    /**
     * invalidate.
     *
     * @param cacheName a <code>String</code> value

     */
    public void invalidate(final String cacheName) {
        // Every member drops the whole named cache in _invalidate; nothing is removed locally
        // before the broadcast.
        notifyInvalidate(cacheName);
    }

    /**
     * getCachedObject. Session-bound caching is not supported; always returns null.
     *
     * @param cacheName a <code>String</code> value
     * @param cacheKey an <code>Object</code> value
     * @param sess a <code>HttpSession</code> value
     * @return an <code>Object</code> value
     */
    public Object getCachedObject(final String cacheName, final Object cacheKey, final HttpSession sess) {
        return null;
    }

    /**
     * getCacheNames.
     *
     * @return an <code>Enumeration</code> value
     */
    public Enumeration getCacheNames() {
        // Live enumeration over the table's keys, not a snapshot.
        return caches_.keys();
    }

    /**
     * getCacheKeys.
     *
     * @param cacheName a <code>String</code> value
     * @return an <code>Enumeration</code> value
     */
    public Enumeration getCacheKeys(final String cacheName) {
        JGroupsCache c = (JGroupsCache)getCache(cacheName);
        if (c == null) {
            // An unknown cache yields an empty enumeration instead of null.
            return new Vector().elements();
        }
        return c.keys();
    }

    /**
     * getCacheSize.
     *
     * @param cacheName a <code>String</code> value
     * @param cacheKey an <code>Object</code> value
     * @return an <code>int</code> value
     */
    public int getCacheSize(final String cacheName, final Object cacheKey) {
        int size = 0;

        Cache cache = getCache(cacheName);
        if (cache == null) {
            size = 0;
        }else {
            size = cache.getSizeByte(cacheKey);
        }

        return size;
    }


    /**
     * isCacheEnable.
     *
     * @param cacheName a <code>String</code> value
     * @return a <code>boolean</code> value
     */
    public boolean isCacheEnable(final String cacheName) {
        Cache cache = getCache(cacheName);
        if (cache == null) {
            return false;
        }else {
            return cache.isEnabled();
        }    
    }

    public boolean isCacheHidden(final String cacheName) {
        Cache cache = getCache(cacheName);
        if (cache == null) {
            return false;
        }else {
            return cache.isHidden();
        }    
    }

    /**
     * isCacheReadOnly.
     *
     * @param cacheName a <code>String</code> value
     * @return a <code>boolean</code> value
     */
    public boolean isCacheReadOnly(final String cacheName) {
        boolean isReadOnly = false;

        Cache cache = getCache(cacheName);
        if (cache == null) {
            isReadOnly = false;
        }else {
            isReadOnly = cache.isReadOnly();
        }

        return isReadOnly;
    }

    /**
     * Method getCache.
     * @param cacheName
     * @return Cache
     */
    public Cache getCache(String cacheName) {
        return (Cache)caches_.get(cacheName);
    }

    /**
     * Returns true only when a lock for this key is stored and the wait on it ended by wake-up or
     * interruption. It returns false when no lock is stored or when lockTimeout_ passes first.
     */
    boolean isLocked(String cacheName, Object key) {
        Lock lock = new Lock(cacheName,key);
        lock = (Lock)locks_.get(lock);

        if (lock != null) {
            synchronized(lock) {
                try {
                    logger_.debug("Thread " + Thread.currentThread().getName() + " waiting for object " + lock);
                    if (! lock.customWait(lockTimeout_)) {
                        logger_.warn("lock timeout reached");
                        return false;
                    }

                    logger_.debug("Thread " + Thread.currentThread().getName() + " awakened");
                    return true;
                }catch (InterruptedException exc) {
                    logger_.error("Thread interrupted",exc);
                    return true;
                }
            }
        }else {
            return false;
        }
    }

    // restituisce TRUE se il lock aveva bisogno di esecuzione
    boolean lockEntry(String cacheName, Object key) {
        Lock lock = new Lock(cacheName,key);
        Lock storedLock = (Lock)locks_.get(lock);

        if (storedLock != null) {
            synchronized(storedLock) {
                try {
                    logger_.debug("Thread " + Thread.currentThread().getName() + " waiting for object " + key);
                    // customWait is called while holding the stored lock's monitor, which
                    // removeLock also takes before notifying.
                    if (! storedLock.customWait(lockTimeout_)) {
                        logger_.warn("lock timeout reached");
                        return true;
                    }

                    logger_.debug("Thread " + Thread.currentThread().getName() + " awakened");
                }catch (InterruptedException exc) {
                    logger_.error("Thread interrupted",exc);
                }
            }

            return false;
        }else {
            boolean free;
            // The second check runs under the manager's monitor because another thread may have
            // stored the lock since the lookup above. Only the thread that still sees it free
            // broadcasts it.
            synchronized (this) {
                free = ! locks_.containsKey(lock);
                if (free) { 
                    notifyLock(lock);
                }
            }

            // When another thread won the race, the retry finds the stored lock and waits on it.
            return free ? true : lockEntry(cacheName,key);
        }
    }

    /**
     * Removes the lock only from this member's table. It notifies the removed stored instance
     * rather than the new key, since waiters hold that stored object's monitor.
     */
    void removeLock(String cacheName,Object key) {
        Lock lock = new Lock(cacheName,key);
        lock = (Lock)locks_.remove(lock);

        if (lock != null) {
            synchronized(lock) {
                logger_.debug("Notifying object " + lock);
                lock.customNotifyAll();
            }
        }
    }

    /**
     * Plain messages are only logged; all cache traffic goes through the dispatcher's method
     * calls.
     */
    public void receive(Message msg) {
        logger_.debug("receive() called, message is: " + msg);
    }

    /**
     * Serializes a table of clones of every cache, not the live cache objects, as the group state
     * sent to a joining member. On any failure it returns null.
     */
    public byte[] getState() {
        try {
            Hashtable cachesCopy = new Hashtable();
            for (Enumeration e = caches_.keys(); e.hasMoreElements();) {
                String cacheKey = (String) e.nextElement();

                JGroupsCache cache = (JGroupsCache) caches_.get(cacheKey);
                cachesCopy.put(cacheKey, cache.clone());
            }                    
            byte[] buffer = Util.objectToByteBuffer(cachesCopy);
            return buffer;
        }catch (Exception e) {
            logger_.error("Error marshaling state", e);
            return null;
        }
    }

    /**
     * when a state is set (retrieved on connect), also fix the caches references
     * to CacheManager, which was serialized.
     * @param  state
     */
    public void setState(byte[] state) {
        logger_.info("Distributed cache manager is retrieving group's state");

        try {
            Hashtable newCopy = (Hashtable)Util.objectFromByteBuffer(state);

            // A null table keeps the current caches; the finally block still wakes init.
            if (newCopy == null)
                return;

            // The received table replaces caches_ outright. Locks are not part of the transferred
            // state.
            caches_ = newCopy;

            for (Enumeration cacheNames = caches_.elements();cacheNames.hasMoreElements();) {
                JGroupsCache cache = (JGroupsCache)cacheNames.nextElement();
                cache.setCacheManager(this);
            }

            logger_.info("State retrieved.");
        }catch(Throwable ex) {
            logger_.error("Exception unmarshalling state",ex);
        }finally {
            synchronized (this) {
                logger_.debug("Waking main thread");
                stateReceived_ = true;
                this.notify();
            }
        }
    }

    /**
     * Method viewAccepted.
     * @param newView
     */
    public void viewAccepted(View newView) {
        // Rebuilds members_ in the same Vector object rather than replacing it, and leaves it
        // untouched if the view has no member list.
        Vector newMembers = newView.getMembers();

        String logString = "Cache group changed. ";
        if (members_.size() > 0) {
            logString += "Members were: "+members_+". ";
        }

        logString += "Members are "+newMembers;

        logger_.info(logString);
        System.out.println(logString);

        if (newMembers != null) {
            members_.removeAllElements();

            for (int i=0; i < newMembers.size();i++) {
                members_.addElement(newMembers.elementAt(i));
            }
        }
    }

    public void suspect(Address suspected_mbr) {
        logger_.info("Member "+suspected_mbr+" is suspected to be down");
    }

    public void block() {
        logger_.info("block() called");
    }

    //**************************************************************************
    // * Group notification methods (mode 2: wait for all responses)
    //**************************************************************************
    void notifyPut(String cacheName, JGroupsCache value) {
        MethodCall call = new MethodCall("_put", new Object[] {cacheName, value},
                new String[] {String.class.getName(), JGroupsCache.class.getName()});

        // A null destination sends the call to the whole group, and mode 2 waits for a reply from
        // every member.
        disp_.callRemoteMethods(null, call, 2, 0);
    }
    void notifyPut(String cacheName, Object key, CachedObject value) {
        MethodCall call = new MethodCall("_put", new Object[] {cacheName, key, value},
                new String[] {String.class.getName(), Object.class.getName(), CachedObject.class.getName()});

        disp_.callRemoteMethods(null, call, 2, 0);
    }
    void notifyRemove(String cacheName, Object key) {
        MethodCall call = new MethodCall("_remove", new Object[] {cacheName, key},
                new String[] {String.class.getName(), Object.class.getName()});

        disp_.callRemoteMethods(null, call, 2, 0);
    }
    void notifyHit(String cacheName) {
        MethodCall call = new MethodCall("_addHit", new Object[] {cacheName},
                new String[] {String.class.getName()});

        disp_.callRemoteMethods(null, call, 2, 0);
    }
    void notifyMiss(String cacheName) {
        MethodCall call = new MethodCall("_addMiss", new Object[] {cacheName},
                new String[] {String.class.getName()});

        disp_.callRemoteMethods(null, call, 2, 0);
    }
    void notifyEnableState(String cacheName, boolean value) {
        MethodCall call = new MethodCall("_setEnabled", new Object[] {cacheName, new Boolean(value)},
                new String[] {String.class.getName(), Boolean.class.getName()});

        disp_.callRemoteMethods(null, call, 2, 0);
    }
    void notifyInvalidate(String cacheName) {
        MethodCall call = new MethodCall("_invalidate", new Object[] {cacheName},
                new String[] {String.class.getName()});

        disp_.callRemoteMethods(null, call, 2, 0);
    }
    void notifyLock(Lock lock) {
        MethodCall call = new MethodCall("_lock", new Object[] {lock},
                new String[] {Lock.class.getName()});

        disp_.callRemoteMethods(null, call, 2, 0);
    }

    //**************************************************************************
    // * Handlers invoked remotely through the dispatcher
    //**************************************************************************
    public void _put(String cacheName, JGroupsCache cache) {
        // The received cache is bound to this manager before it is stored, replacing any cache
        // with the same name.
        cache.setCacheManager(this);
        caches_.put(cacheName, cache);
    }
    public void _put(String cacheName, Object cacheKey, CachedObject object) {
        JGroupsCache c = (JGroupsCache)caches_.get(cacheName);
        // A key update that arrives before its cache announcement still lands, because the missing
        // cache is created on the spot.
        if (c == null) {
            c = new JGroupsCache(this, cacheName);
            caches_.put(cacheName, c);
        }

        c.putCachedObject(cacheKey, object);
    }
    public void _remove(String cacheName, Object cacheKey) {
        JGroupsCache c = (JGroupsCache)caches_.get(cacheName);
        if (c == null) {
            // A missing cache is created here too, so removal never fails on an unknown name; the
            // new cache stays in the table.
            c = new JGroupsCache(this, cacheName);
            caches_.put(cacheName, c);
        }

        c.removeCachedObject(cacheKey);
    }
    public void _addHit(String cacheName) {
        JGroupsCache c = (JGroupsCache)caches_.get(cacheName);
        if (c == null) {
            // Counters, enabled state and invalidation are not applied to caches this member does
            // not hold; the call is only logged.
            logger_.warn("Cache " + cacheName + " does not exist locally");
            return;
        }

        c.addHit();
    }
    public void _addMiss(String cacheName) {
        JGroupsCache c = (JGroupsCache)caches_.get(cacheName);
        if (c == null) {
            logger_.warn("Cache " + cacheName + " does not exist locally");
            return;
        }

        c.addMiss();
    }
    public void _setEnabled(String cacheName, Boolean value) {
        JGroupsCache c = (JGroupsCache)caches_.get(cacheName);
        if (c == null) {
            logger_.warn("Cache " + cacheName + " does not exist locally");
            return;
        }

        c.setEnabled(value);
    }
    public void _invalidate(String cacheName) {
        caches_.remove(cacheName);
    }
    public void _lock(Lock lock) {
        // Stores the received lock in this member's table, so later lookups here find it and wait.
        locks_.put(lock, lock);
    }

    //**************************************************************************
    // *  Test Methods
    //**************************************************************************
    public static void main(String[] args) {
        JGroupsCacheManager cacheMgr = new JGroupsCacheManager();
        try {
            cacheMgr.init();

            // After init, only a member that sees itself as the sole group member fills the two
            // sample caches; later members should get them through state transfer.
            if (cacheMgr.members_.size() == 1) {
                cacheMgr.addtoCache("cache1", "key1", "obj1");
                cacheMgr.addtoCache("cache2", "key2", "obj2");
            }

            System.out.println(cacheMgr.caches_+"\n");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
