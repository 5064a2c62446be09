package com.raltetix.xweb.auth;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.cachemgr.CacheManager;
import com.raltetix.xweb.cachemgr.CacheManagerInitializer;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.initialization.Initializable;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.RootUser;
import com.raltetix.xweb.users.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * This class checks authorization contraints for the current request
 */
public class XWebSecurityManager implements Initializable{

    public static final String CACHE_NAME = "Authorization";
    private static final Logger logger_ = Logger.getLogger(XWebSecurityManager.class);

    /**
     * Created lazily on the first getInstance() call and kept for the life of the class.
     */
    private static XWebSecurityManager instance_;

    private XWebSecurityManager() {
    }

    public static XWebSecurityManager getInstance() {
        if (instance_ == null) {
            instance_ = new XWebSecurityManager();
        }
        return instance_;
    }

    @Override
    public void init(Element section, ServletContext context) throws ConfigurationException {
    }
    
    @Override
    public void terminate(ServletContext context) throws Exception{
        
    }
    
    /**
     * Checks if the user is allowed to access the provided resource
     * @param user is the user to check
     * @return true in case access is allowed, false otherwise (in case of errors access is always denied)
     */
    public boolean checkUserAccess(User user, String resource) {
        // Opens its own session and always closes it. Any failure, including failing to get the
        // session, denies access.
        try {
            Session session = DataSourcesManager.getInstance().getHibernateSession();
            try {
                return checkUserAccess(user, resource, session);
            } finally {
                session.close();
            }
        } catch (Exception exc) {
            logger_.error("Error checking user access", exc);
            return false;
        }
    }

    /**
     * Root users always pass. Other users must share at least one group with every enabled
     * collection that contains the resource. A resource matched by no enabled collection has no
     * constraints and is allowed.
     */
    public boolean checkUserAccess(User user, String resource, Session session) {
        boolean result = true;
        if (user instanceof RootUser) {
            return true; //this user is always allowed
        }

        CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
        // The cache entry for a resource is a set of group sets, one for each enabled collection
        // containing that resource.
        Set constraints = (Set) cacheManager.getCachedObject(CACHE_NAME, resource);

        if (constraints == null) {
            constraints = new HashSet();
            try {
                Iterator collections = session.createQuery("from ResourceCollection").list().iterator();
                while (collections.hasNext()) {
                    ResourceCollection collection = (ResourceCollection) collections.next();
                    if (collection.isConstraintsEnabled()) {
                        if (collection.contains(resource)) {
                            constraints.add(collection.getGroups());
                        }
                    }
                }
            } catch (HibernateException exc) {
                // Returns before caching, so the next check retries the query.
                logger_.error("Error checking user access", exc);
                return false;
            }
            // An empty set is cached too, so resources with no constraints skip the collection
            // scan on later checks.
            cacheManager.addtoCache(CACHE_NAME, resource, constraints);
        }

        Iterator constraintsIterator = constraints.iterator();
        Set constraint;
        // Constraints are ANDed and the groups inside each one are ORed. For example, with
        // constraints {{A,B},{C}}, a user in A and C is allowed and a user in A only is denied.
        // The loop stops at the first constraint that fails.
        while (constraintsIterator.hasNext() && result) {
            constraint = (Set) constraintsIterator.next();

            result &= checkIntersection(constraint, user.getAssociatedGroups());
        }

        return result;
    }

    /**
     * Returns true when a set2 element equals the id of some Group in set1. Null on either side,
     * or an empty set1, gives false, so a collection with no groups denies every non-root user.
     */
    private static boolean checkIntersection(Set set1, Set set2) {
        if (set2 == null || set1 == null) {
            return false;
        }
        Iterator s1 = set1.iterator();
        while (s1.hasNext()) {
            Object element = ((Group) s1.next()).getId();//equals have been implemented in the classes so this is ok
            Iterator s2 = set2.iterator();
            while (s2.hasNext()) {
                if (element.equals(s2.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * removes from cache all the urls that matches the credential pattern
     * typicaly this method is called
     *   to remove url that are no longer associated to the group
     *   to remove url that are NOW associated to the group
     * groups for other urls are not modified
     * @param collection is the resourceCollection whose matching urls are removed from cache
     */
    public void clearCache(ResourceCollection collection) {
        Cache cache = CacheManagerInitializer.getCacheManager().getCache(CACHE_NAME);
        // No cache exists until something is cached, so there is nothing to evict.
        if (cache == null) {
            return;
        }
        Set keySet = cache.keySet();
        Iterator i = keySet.iterator();
        // Keys are collected first and removed afterwards, so the key set is not changed while it
        // is being iterated.
        List toRemove = new ArrayList();
        while (i.hasNext()) {
            String pattern = (String) i.next();
            // Keys are resource strings. Only those the collection currently matches are evicted,
            // and entries for other resources stay.
            if (collection.contains(pattern)) {
                toRemove.add(pattern);
            }
        }
        i = toRemove.iterator();
        while (i.hasNext()) {
            cache.remove(i.next());
        }
    }

    /**
     * Drops every cached resource, for changes that cannot be limited to one collection.
     */
    public void clearCache() {
        CacheManagerInitializer.getCacheManager().invalidate(CACHE_NAME);
    }
}
