/*
 * Implements a user domain that checks passwords against an LDAP directory while loading user
 * records from a Hibernate data source. init reads the entity class, which must implement
 * LoggedUser, the directory location and search base, optional service-account credentials and
 * overrides for the id attribute, context factory and authentication mechanism. authenticate first
 * requires that getUser finds the user in the database. It then searches the directory for an
 * entry whose id attribute equals the username and binds as that entry with the supplied password;
 * a successful bind means the password is correct.
 */
package com.raltetix.xweb.users;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.auth.AuthenticationException;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.exceptions.UnknownUserException;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class LdapUserFactory implements UserFactory {

    private static final Logger logger_ = Logger.getLogger(LdapUserFactory.class);
    
    /**
     * Default attribute matched against the username in the search filter; idAttributeName can
     * override it.
     */
    private static final String UID_ATTRIBUTE_NAME = "uid";
    /**
     * Default JNDI provider, the LDAP context factory that ships with the JDK.
     */
    private static final String INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    private static final String SECURITY_AUTHENTICATION = "simple";
    
    private String datasource_;
    /**
     * Entity class passed to session.get in getUser; init rejects any class that does not
     * implement LoggedUser.
     */
    private Class userClass_;
    private String contextFactory_ = INITIAL_CONTEXT_FACTORY;
    private String authentication_ = SECURITY_AUTHENTICATION;
    private String providerUrl_;
    private String dn_;
    private String uid_ = UID_ATTRIBUTE_NAME;
    /**
     * Service-account credentials for the search bind; used only when both are non-empty,
     * otherwise the search context carries no credentials.
     */
    private String user_;
    private String pwd_;
    /**
     * The domain element's name attribute, used only in error messages.
     */
    private String domain_;

    
    public LdapUserFactory() {
    }

    public void init(Element configElement, ServletContext servletContext) throws ConfigurationException {
        datasource_ = XMLConfigurator.getParam(configElement, "datasource");
        
        String className = XMLConfigurator.getParam(configElement, "userClass");
        try {
            userClass_ = Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            logger_.error("Class " + className + " not found");
            throw new ConfigurationException(e);
        }
        if( ! LoggedUser.class.isAssignableFrom(userClass_) ) {
            throw new ConfigurationException("Class " + className + " not implement LoggedUser");
        }
        
        providerUrl_ = XMLConfigurator.getParam(configElement, "providerUrl");
        dn_ = XMLConfigurator.getParam(configElement, "dn");
        user_ = XMLConfigurator.getParam(configElement, "user");
        pwd_ = XMLConfigurator.getParam(configElement, "password");
        
        // An empty or absent optional parameter leaves the default in place.
        String idAttName = XMLConfigurator.getParam(configElement, "idAttributeName");
        if( idAttName != null && idAttName.length() > 0 ) {
            uid_ = idAttName;
        }
        
        String contextParam = XMLConfigurator.getParam(configElement, "contextFactory");
        if( contextParam != null && contextParam.length() > 0 ) {
            contextFactory_ = contextParam;
        }

        String authParam = XMLConfigurator.getParam(configElement, "authentication");
        if( authParam != null && authParam.length() > 0 ) {
            authentication_ = authParam;
        }
        
        domain_ = configElement.getAttribute("name");
    }

    public void terminate(ServletContext servletContext) throws Exception {
    }

    public void authenticate(String username, String password) throws AuthenticationException {
        try {
            // A user missing from the database fails before any directory access, with a message
            // naming the user and domain; any other lookup failure is wrapped with its cause.
            getUser(username);
        }
        catch(UnknownUserException e) {
            throw new AuthenticationException("User '"+ username +"' not found in domain '"+ domain_ +"'");
        }
        catch(Exception e) {
            throw new AuthenticationException("Problems occurred in authentication process, please contact system administrator", e);
        }
        
        // An empty password is refused here so it never reaches a simple bind, which LDAP servers
        // commonly treat as an unauthenticated bind that succeeds.
        if( password == null || password.length() == 0 ) {
            throw new AuthenticationException();
        }
        
        InitialDirContext iCtx = null;
        InitialDirContext userCtx = null;
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory_);
        env.put(Context.PROVIDER_URL, providerUrl_);
        if( user_ != null && user_.length() > 0 && pwd_ != null && pwd_.length() > 0 ) {
            env.put(Context.SECURITY_PRINCIPAL, user_);
            env.put(Context.SECURITY_CREDENTIALS, pwd_);
            env.put(Context.SECURITY_AUTHENTICATION, authentication_);
        }
        
        // Create the binding directory Context
        try {
            // Connection failures are logged with the provider URL and reach the caller only as a
            // generic message.
            iCtx = new InitialDirContext(env);
        } catch (NamingException ne) {
            logger_.error("Could not connect to " + providerUrl_ + ": " + ne.getMessage());
            throw new AuthenticationException("Problems occurred in authentication process, please contact system administrator");
        }
        
        try {
            // Initialize the search controls
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            
            // Do the search
            NamingEnumeration results = iCtx.search(dn_, "(" + uid_ + "={0})", new Object[] {username}, controls);

            if( !results.hasMore() ) {
                logger_.error("Cannot find user with " + uid_ + " " + username + " in " + dn_);
                throw new AuthenticationException();
            }
            
            // get the distinguished name (DN) to login as from the search result
            SearchResult result = (SearchResult)results.next();
            String name = result.getName();
            String principal;
            if( result.isRelative() ) {
                // A relative result name is completed with the search base: uid=jdoe found under
                // ou=people,dc=corp gives uid=jdoe,ou=people,dc=corp.
                principal = name + "," + dn_;
            }
            else {
                principal = name;
            }
            
            Hashtable envauth = new Hashtable();
            envauth.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory_);
            envauth.put(Context.PROVIDER_URL, providerUrl_);
            envauth.put(Context.SECURITY_PRINCIPAL, principal);
            envauth.put(Context.SECURITY_CREDENTIALS, password);
            envauth.put(Context.SECURITY_AUTHENTICATION, authentication_);

            // Building the context performs the bind as the found entry; the context is not used
            // further, and success alone proves the password.
            userCtx = new InitialDirContext(envauth);
        }
        catch(NamingException ne) {
            logger_.error("Error during authentication for user with " + uid_ + "=" + username + " in " + dn_ + ": " + ne.getMessage());
            throw new AuthenticationException();
        }
        finally {
            // The user context is closed before the search context; a failure while closing is
            // only logged.
            try {
                if( userCtx != null ) userCtx.close();
                if( iCtx != null ) iCtx.close();
            }
            catch(NamingException ne) {
                logger_.error("Error closing directory context: " + ne.getMessage());
            }
        }
    }

    /**
     * Loads the configured entity class by exact id through its own session, closed in finally; a
     * missing row throws UnknownUserException with an empty domain.
     */
    public LoggedUser getUser(String username) throws NamingException, UnknownUserException {
        Session session = DataSourcesManager.getInstance().getHibernateSession(datasource_);
        try {
            LoggedUser user = (LoggedUser)session.get(userClass_, username);
            if( user == null ) {
                throw new UnknownUserException(username, "");
            }
            return user;
        }
        finally {
            session.close();
        }
    }
}
