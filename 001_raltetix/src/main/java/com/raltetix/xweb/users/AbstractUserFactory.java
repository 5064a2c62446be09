/*
 * Keeps one process-wide registry that sends user authentication and user loading to per-domain
 * UserFactory implementations built from XML configuration. init reads each "domain" element,
 * creates the class named by its factory attribute, initialises it with that element and stores it
 * under the lowercased domain name. The set of names and the map are then published as servlet
 * context attributes. authenticate and getUser either go straight to one domain's factory or, with
 * no domain, try every factory in configuration order and take the first that succeeds. terminate
 * shuts each factory down and withdraws the attributes.
 */
package com.raltetix.xweb.users;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.auth.AuthenticationException;
import com.raltetix.xweb.initialization.Initializable;
import com.raltetix.xweb.users.exceptions.PasswordExpiredException;
import com.raltetix.xweb.users.exceptions.UnknownDomainException;
import com.raltetix.xweb.users.exceptions.UnknownUserException;
import com.raltetix.xweb.users.exceptions.UserManagementException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AbstractUserFactory implements Initializable {

    public static final String DOMAINS_CONTEXT_ATTRIBUTE = "xwebAuthenticationDomains";
    private static final String CONCRETE_FACTORIES_CONTEXT_ATTRIBUTE = "USER_FACTORIES";

    /**
     * Created lazily on the first getInstance call; every caller afterwards shares this object and
     * therefore the same factory map.
     */
    private static AbstractUserFactory instance_;
    
    public static AbstractUserFactory getInstance() {
        if( instance_ == null ) {
            instance_ = new AbstractUserFactory();
        }
        return instance_;
    }

    /**
     * Insertion order is the configuration order, which is also the order in which domains are
     * tried when no domain is given.
     */
    private LinkedHashMap<String,UserFactory> concreteFactories_ = new LinkedHashMap<String,UserFactory>();
    /**
     * Encoded from the multiple-user-sessions parameter: 0 allow, 1 exception, 2 terminate_other.
     */
    private int behaviourOnMultipleSessions = 0;

    private AbstractUserFactory() {
        // private constructor to implement singleton
    }
    
    public void init(Element configElement, ServletContext servletContext) throws ConfigurationException {
        // Cleared first so a repeated init does not keep factories from an earlier configuration.
        concreteFactories_.clear();

        // 0 = allow, 1 = exception, 2 = terminate other sessions
        String allowMultipleSessions = XMLConfigurator.getParam(configElement, "multiple-user-sessions", "allow");
        // Matching ignores case; any other value, including the default "allow", yields 0.
        if(allowMultipleSessions.equalsIgnoreCase("exception")) {
            behaviourOnMultipleSessions = 1;
        }
        else if(allowMultipleSessions.equalsIgnoreCase("terminate_other")) {
            behaviourOnMultipleSessions = 2;
        }
        else {
            behaviourOnMultipleSessions = 0;
        }
        
        NodeList elements = configElement.getElementsByTagName("domain");
        for(int i=0; i<elements.getLength(); ++i) {
            Element domainConfig = (Element)elements.item(i);
            // Keys are lowercased here and getDomainFactory lowercases its argument too, so "Corp"
            // and "CORP" reach the same factory. A repeated name replaces the earlier factory but
            // keeps the earlier position in the order.
            String domain = domainConfig.getAttribute("name").toLowerCase();
            try {
                String className = domainConfig.getAttribute("factory");
                // The class is created reflectively and needs an accessible no-argument
                // constructor; a class that is not a UserFactory fails at the cast.
                UserFactory factory = (UserFactory)Class.forName(className).newInstance();
                factory.init(domainConfig, servletContext);
                concreteFactories_.put(domain, factory);
            }
            catch(Exception exc) {
                // Any failure aborts the whole init; factories registered before it stay in the
                // map.
                throw new ConfigurationException("Unable to load factory class for domain '" + domain + "'", exc);
            }
        }
        // The key set is a view of the map, so later changes to the map show through this
        // attribute.
        servletContext.setAttribute(DOMAINS_CONTEXT_ATTRIBUTE, concreteFactories_.keySet());
        servletContext.setAttribute(CONCRETE_FACTORIES_CONTEXT_ATTRIBUTE, concreteFactories_);
    }
    
    /**
     * Each factory is terminated before it is removed; if one terminate throws, that factory and
     * the ones after it stay registered and the context attributes stay in place.
     */
    public void terminate(ServletContext servletContext) throws Exception {
        Iterator iter = concreteFactories_.values().iterator();
        while( iter.hasNext() ) {
            UserFactory factory = (UserFactory)iter.next();
            factory.terminate(servletContext);
            iter.remove();
        }
        servletContext.removeAttribute(DOMAINS_CONTEXT_ATTRIBUTE);
        servletContext.removeAttribute(CONCRETE_FACTORIES_CONTEXT_ATTRIBUTE);
    }

    /**
     * With a null domain the factories are tried in order and the key of the first one that
     * accepts the credentials is returned. An expired password stops the search at once and is
     * rethrown tagged with that domain; other failures are remembered and the last one is thrown
     * once every factory has refused. An empty but non-null domain goes to getDomainFactory.
     */
    public String authenticate(String username, String password, String domain) throws AuthenticationException, UnknownDomainException {
        if( domain == null ) {
            AuthenticationException exc = null;
            Iterator<Map.Entry<String, UserFactory>> iter = concreteFactories_.entrySet().iterator();
            while( iter.hasNext() ) {
                Map.Entry<String, UserFactory> entry = iter.next();
                UserFactory factory = entry.getValue();
                try{
                    factory.authenticate(username, password);
                    return entry.getKey();
                }
                catch(PasswordExpiredException exc2) {
                    exc2.setDomain(entry.getKey());
                    throw exc2;
                }
                catch(AuthenticationException exc2) {
                    exc = exc2;
                }
            }
            throw exc;
        }
        else {
            UserFactory factory = getDomainFactory(domain);
            factory.authenticate(username, password);
            // Returns the domain as passed in, not the lowercased key used for the lookup.
            return domain;
        }
    }

    /**
     * Unlike authenticate, both null and empty domains start the search across all factories; any
     * exception from a factory or from setupUser just moves on to the next domain.
     */
    public LoggedUser getUser(String username, String domain) throws UserManagementException {
        if( StringUtils.isEmpty(domain) ) {
            Exception lastExc = null;
            Iterator<Map.Entry<String, UserFactory>> iter = concreteFactories_.entrySet().iterator();
            while( iter.hasNext() ) {
                Map.Entry<String, UserFactory> entry = iter.next();
                UserFactory factory = entry.getValue();
                try{
                    LoggedUser user = factory.getUser(username);
                    setupUser(entry.getKey(), user);
                    return user;
                }
                catch(Exception e) {
                    lastExc = e;
                }
            }
            // The last failure seen becomes the cause; with no factories configured there is none
            // and only the message is set.
            UserManagementException ume = new UserManagementException("Unable to load user " + username + " in any domain");
            if( lastExc != null ) {
                ume.initCause(lastExc);
            }
            throw ume;
        }
        else {
            UserFactory factory = getDomainFactory(domain);
            try {
                LoggedUser user = factory.getUser(username);
                setupUser(domain, user);
                return user;
            }
            catch(Exception exc) {
                // Any failure in the named domain, whether loading or setting up the user, is
                // reported as an unknown user wrapping the real cause.
                throw new UnknownUserException(username, domain, exc);
            }
        }
    }

    /**
     * Marks a freshly loaded user as authenticated in the given domain, adds the two built-in
     * groups of every logged user, then resolves dynamic groups through UsersHelper, which may
     * throw NamingException.
     */
    private void setupUser(String domainName, LoggedUser user) throws NamingException {
        user.setDomain(domainName);
        user.setAuthenticated(true);
        user.addSystemGroup("EVERYONE");
        user.addSystemGroup("LOGGED_USERS");
        user.setDynamicGroups(UsersHelper.getAssociatedDynamicGroups(user));
    }    
    
    /**
     * Throws UnknownDomainException instead of returning null for a domain that init did not
     * register.
     */
    public UserFactory getDomainFactory(String domain) throws UnknownDomainException {
        domain = domain.toLowerCase();
        if( ! concreteFactories_.containsKey(domain) ) {
            throw new UnknownDomainException(domain);
        }
        UserFactory factory = concreteFactories_.get(domain);
        return factory;
    }

    public int getBehaviourOnMultipleSessions() {
        return behaviourOnMultipleSessions;
    }
    
    /**
     * Returns the live map rather than a copy, so changes made through it affect lookups for all
     * callers.
     */
    public LinkedHashMap<String,UserFactory> getConcreteFactories() {
        return concreteFactories_;
    }
}
