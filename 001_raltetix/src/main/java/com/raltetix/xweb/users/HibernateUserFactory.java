/*
 * Implements a user domain backed by HibernateUser entities in a configured data source, covering
 * lookup, password checks and password changes. init reads hashing, expiration, minimum length,
 * history depth and username case options, plus administration page URLs per user type.
 * Authentication loads the user through a Hibernate session, compares the stored value with the
 * hashed or plain password, then checks expiration. A password change verifies the old password,
 * validates the new one against length, the current value and the retained history, stores it with
 * a fresh expiration date and pushes the old value onto the history, all inside one transaction.
 */
package com.raltetix.xweb.users;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.auth.AuthenticationException;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.exceptions.InvalidPasswordException;
import com.raltetix.xweb.users.exceptions.PasswordExpiredException;
import com.raltetix.xweb.users.exceptions.UnknownUserException;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;
import com.raltetix.xweb.users.hibernateentities.OldPassword;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HibernateUserFactory implements UserFactory {

    private static final Logger logger_ = Logger.getLogger(HibernateUserFactory.class);
    
    private String datasource_;
    /**
     * When true, passwords are stored and compared as PasswordUtils hashes; when false, as plain
     * text.
     */
    private boolean encryptPassword_ = true;
    /**
     * Validity period in days for a newly set password; null means new passwords never expire.
     */
    private Integer passwordExpirationPeriod_;
    /**
     * Defaults to -1, so the length check in checkNewPassword lets any length through.
     */
    private int minPasswordLength_ = -1;
    /**
     * How many previous password values are kept on the user and checked against a new one; 0
     * turns history off and clears it on each change.
     */
    private int checkOldPasswords_ = 0;
    /**
     * Selects the upper-case query instead of the primary-key lookup in getUser.
     */
    private boolean caseInsensitiveUsername_ = false;
    /**
     * Maps a user type id to its administration page URLs.
     */
    private Map userAdminConfigurations_;
    
    public HibernateUserFactory() {
    }
    
    public void init(Element configElement, ServletContext servletContext) throws ConfigurationException {
        datasource_ = XMLConfigurator.getParam(configElement, "datasource");
        
        String encrypt = XMLConfigurator.getParam(configElement, "encryptPassword", "true");
        encryptPassword_ = Boolean.valueOf(encrypt).booleanValue(); 
        
        String passwordExpiration = XMLConfigurator.getParam(configElement, "passwordExpirationPeriod", "-1"); 
        passwordExpirationPeriod_ = new Integer(passwordExpiration); 
        // A configured period of 90 stays 90; 0 or a negative value, including the default -1,
        // becomes null, meaning no expiration.
        if( passwordExpirationPeriod_.intValue() <= 0 ) {
            passwordExpirationPeriod_ = null;
        }

        minPasswordLength_ = Integer.parseInt(XMLConfigurator.getParam(configElement, "minimumPasswordLength", "-1"));
        checkOldPasswords_ = Integer.valueOf(XMLConfigurator.getParam(configElement, "checkOldPasswords", "0")).intValue(); 
        caseInsensitiveUsername_ = Boolean.valueOf(XMLConfigurator.getParam(configElement, "caseInsensitiveUsername", "false")).booleanValue(); 

        // userAdministration
        NodeList userAdministrationElements = configElement.getElementsByTagName("userAdministration");
        // Without any userAdministration element a single default mapping for XWEB_USER is used;
        // that map comes from Collections.singletonMap and cannot be modified.
        if( userAdministrationElements.getLength() > 0 ) {
            userAdminConfigurations_ = new HashMap();
            for( int i=0; i<userAdministrationElements.getLength(); ++i ) {
                Element userAdminElement = (Element)userAdministrationElements.item(i);
                
                // All three attributes are required; the first one missing aborts init.
                if( ! userAdminElement.hasAttribute("userType") ) {
                    throw new ConfigurationException("User administration element lacks the 'userType' attribute", userAdminElement);
                }
    
                if( ! userAdminElement.hasAttribute("newUserPage") ) {
                    throw new ConfigurationException("User administration element lacks the 'newUserPage' attribute", userAdminElement);
                }
    
                if( ! userAdminElement.hasAttribute("userDetailPage") ) {
                    throw new ConfigurationException("User administration element lacks the 'userDetailPage' attribute", userAdminElement);
                }
                
                String newUserPage = userAdminElement.getAttribute("newUserPage");
                String userDetailPage = userAdminElement.getAttribute("userDetailPage");
                String userType = userAdminElement.getAttribute("userType");
                
                // A repeated userType replaces the earlier entry.
                userAdminConfigurations_.put(userType, new UserAdministrationConfig(newUserPage, userDetailPage));
            }
        }
        else {
            userAdminConfigurations_ = Collections.singletonMap(
                            "XWEB_USER", new UserAdministrationConfig("/xweb-res/users/newuser.xwb", "/xweb-res/users/userdetail.xwb"));
        }
    }

    public void terminate(ServletContext servletContext) throws Exception {
    }

    /**
     * Opens its own session and closes it in finally, so the returned entity is no longer attached
     * to an open session.
     */
    public LoggedUser getUser(String username) throws Exception {
        Session session = DataSourcesManager.getInstance().getHibernateSession(datasource_);
        try {
            return getUser(username, session);
        }
        finally {
            session.close();
        }
    }

    /**
     * In case-insensitive mode both the stored id and the argument are upper-cased in the query
     * and the first row wins if several ids differ only by case; otherwise the argument must equal
     * the primary key exactly. A missing user throws UnknownUserException with an empty domain
     * string.
     */
    private HibernateUser getUser(String username, Session session) throws UnknownUserException {
        HibernateUser user;
        if( caseInsensitiveUsername_ ) {
            Query query = session.createQuery("from HibernateUser where upper(id) = upper(:userId || '')");
            query.setString("userId", username);
            List list = query.list();
            if( list.size() > 0 ) {
                user = (HibernateUser)list.get(0);
            }
            else {
                throw new UnknownUserException(username, "");
            }
        }
        else {
            user = (HibernateUser)session.get(HibernateUser.class, username);
            if( user == null ) {
                throw new UnknownUserException(username, "");
            }
        }
        return user;
    }
    
    /**
     * Gets its session through getLocalInstance, unlike getUser and changeUserPassword, and turns
     * Hibernate and naming failures into a generic message after logging the cause; the
     * three-argument overload does the checks.
     */
    public void authenticate(String username, String password) throws AuthenticationException {
        try {
            Session session = DataSourcesManager.getLocalInstance().getHibernateSession(datasource_);
            authenticate(username, password, session);
        }
        catch(HibernateException exc) {
            logger_.error("Unable to load user.", exc);
            throw new AuthenticationException("Problems occurred in authentication process, please contact system administrator");
        }
        catch(NamingException exc) {
            logger_.error("Unable to load user.", exc);
            throw new AuthenticationException("Problems occurred in authentication process, please contact system administrator");
        }
    }

    /**
     * Unknown user, missing stored password and wrong password all throw the same bare
     * AuthenticationException, so callers cannot tell them apart. Expiration is checked only after
     * the password matched, so PasswordExpiredException means the credentials were right.
     */
    public void authenticate(String username, String password, Session session) throws AuthenticationException {
        HibernateUser user;
        try {
            user = getUser(username, session);
        }
        catch(UnknownUserException exc) {
            throw new AuthenticationException();
        }
        
        if( user.getPassword() == null ) {
            throw new AuthenticationException();
        }
        
        String digest = password;
        
        if( encryptPassword_ ) {
            // Same hashing that encryptPassword applies, so stored and entered values are compared
            // in the same form.
            digest = PasswordUtils.hashPassword(password);
        }
        
        if( ! user.getPassword().equals(digest) ) {
            throw new AuthenticationException();
       }
        
        if( user.getPasswordExpirationDate() != null ) {
            // Expired only when the current time is strictly after the stored date.
            if( (new Date()).compareTo( user.getPasswordExpirationDate() ) > 0 ) {
                throw new PasswordExpiredException("La password è scaduta", user.getPasswordExpirationDate());
            }
        }
    }
    
    public boolean isPasswordEncrypted() {
        return encryptPassword_;
    }

    public Integer getPasswordExpirationPeriod() {
        return passwordExpirationPeriod_;
    }

    public void setPasswordExpirationPeriod(Integer passwordExpirationPeriod) {
        this.passwordExpirationPeriod_ = passwordExpirationPeriod;
    }

    /**
     * Runs the four-argument overload in one transaction that is committed only if no exception
     * escapes; the session is closed either way. A naming failure while finding the data source is
     * rethrown as a HibernateException.
     */
    public void changeUserPassword(String username, String oldPassword, String newPassword) throws InvalidPasswordException, Exception {
        try {
            Session session = DataSourcesManager.getInstance().getHibernateSession(datasource_);
            try {
                session.beginTransaction();
                changeUserPassword(username, oldPassword, newPassword, session);
                session.getTransaction().commit();
            }
            finally {
                session.close();
            }
        }
        catch(NamingException e) {
            throw new HibernateException("error looking up datasource", e);
        }
    }

    /**
     * Steps run in a fixed order: verify the old password, reject an empty new one, validate it,
     * set it, then update the history, so checkNewPassword sees the history before the current
     * value is added to it.
     */
    public void changeUserPassword(String username, String oldPassword, String newPassword, Session session) throws InvalidPasswordException, Exception {
        HibernateUser user = getUser(username, session);
        
        String oldPasswordDigest;
        oldPasswordDigest = encryptPassword(oldPassword);
        if( ! user.getPassword().equals(oldPasswordDigest) ) {
            throw new InvalidPasswordException("Password corrente errata");
        }
        
        if( StringUtils.isEmpty(newPassword) ) {
            throw new InvalidPasswordException("La nuova password non può essere vuota.");
        }
        checkNewPassword(user, newPassword, session);
        setUserPassword(user, newPassword);
        
        if( checkOldPasswords_ > 0 ) {
            // The previous value goes in at index 0, so the list runs newest first. With
            // checkOldPasswords_ = 3 and three entries stored, the list grows to four and is cut
            // back to the three newest.
            user.getOldPasswords().add(0, new OldPassword(oldPasswordDigest, new Date()) );
            
            if( user.getOldPasswords().size() > checkOldPasswords_ ) {
                user.setOldPasswords( user.getOldPasswords().subList(0, checkOldPasswords_) );
            }
        }
        else {
            // With history off, any stored entries are dropped on every change.
            user.getOldPasswords().clear();
        }

        session.update(user);
    }
    
    /**
     * Does nothing for a null or empty password. Otherwise stores the digest and sets expiration
     * to now plus the configured days, so a period of 90 gives a date 90 days after the call at
     * the same time of day; with no period the expiration date is cleared.
     */
    public void setUserPassword(HibernateUser user, String newPassword) {
        if( StringUtils.isEmpty(newPassword) ) return;
        String newPasswordDigest = encryptPassword(newPassword);
        if( getPasswordExpirationPeriod() != null ) {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.add(Calendar.DAY_OF_YEAR, getPasswordExpirationPeriod().intValue());
            user.setPasswordExpirationDate(gregorianCalendar.getTime());
        }
        else {
            user.setPasswordExpirationDate(null);
        }
        user.setPassword(newPasswordDigest);
    }
    
    /**
     * The length check runs on the plain text, while the comparisons with the current password and
     * the history run on digests, so they work with and without hashing.
     */
    protected void checkNewPassword(HibernateUser user, String newPassword, Session session) throws InvalidPasswordException {
        if( newPassword.length() < minPasswordLength_ ) {
            throw new InvalidPasswordException("La password deve essere di almeno "+ minPasswordLength_ +" caratteri.");
        }
        
        String newPasswordDigest = encryptPassword(newPassword);
        
        if( user.getPassword().equals(newPasswordDigest) ) {
            throw new InvalidPasswordException("La nuova password non può essere identica a quella corrente.");
        }
            
        int count = 0;
        Iterator iter = user.getOldPasswords().iterator();
        // At most checkOldPasswords_ entries are compared, newest first, even if the stored list
        // is longer.
        while( iter.hasNext() && count < checkOldPasswords_ ) {
            OldPassword oldPassword = (OldPassword)iter.next();
            if( oldPassword.getPassword().equals(newPasswordDigest) ) {
                throw new InvalidPasswordException("La password è già stata utilizzata.");
            }
            count++;
        };
    }

    /**
     * Returns the password unchanged when hashing is off.
     */
    public String encryptPassword(String password) {
        if (!isPasswordEncrypted()) return password;
        else return PasswordUtils.hashPassword(password);
    }

    /**
     * Looks up by the user's type id; returns null when no configuration exists for that type.
     */
    public String getNewUserPageUrl(HibernateUser user) {
        String userType = user.getType().getId();
        UserAdministrationConfig config = (UserAdministrationConfig)userAdminConfigurations_.get(userType);
        return (config != null ? config.getNewUserUrl() : null);
    }

    public String getUserDetailPageUrl(HibernateUser user) {
        String userType = user.getType().getId();
        UserAdministrationConfig config = (UserAdministrationConfig)userAdminConfigurations_.get(userType);
        return (config != null ? config.getUserDetailsUrl() : null);
    }
    
    public String getNewUserPageUrl(String userType) {
        UserAdministrationConfig config = (UserAdministrationConfig)userAdminConfigurations_.get(userType);
        return (config != null ? config.getNewUserUrl() : null);
    }

    public String getUserDetailPageUrl(String userType) {
        UserAdministrationConfig config = (UserAdministrationConfig)userAdminConfigurations_.get(userType);
        return (config != null ? config.getUserDetailsUrl() : null);
    }

    /**
     * Holds the two page URLs configured for one user type.
     */
    public static class UserAdministrationConfig {
        private String newUserUrl_;
        private String userDetailsUrl_;
        
        public UserAdministrationConfig(String newUserPage, String userDetailPage) {
            newUserUrl_ = newUserPage;
            userDetailsUrl_ = userDetailPage;
        }
        
        public String getNewUserUrl() {
            return newUserUrl_;
        }
        public void setNewUserUrl(String newUserUrl) {
            newUserUrl_ = newUserUrl;
        }
        public String getUserDetailsUrl() {
            return userDetailsUrl_;
        }
        public void setUserDetailsUrl(String userDetailsUrl) {
            userDetailsUrl_ = userDetailsUrl;
        }
    }

    /**
     * Returns the map held by the factory, not a copy.
     */
    public Map getUserAdminConfigurations() {
        return userAdminConfigurations_;
    }
}
