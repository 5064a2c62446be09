/*
 * In-memory administrator account that RootUserFactory builds from configuration instead of
 * loading it from the database. Identity fields are plain getters and setters, while permissions
 * are wide open: isInGroup answers true for any name, and getAssociatedGroups returns every Group
 * id from the "hibernateXWeb" data source. Locale and expiration are fixed, so their setters throw
 * UnsupportedOperationException.
 */
package com.raltetix.xweb.users;

import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class RootUser implements LoggedUser
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger_ = Logger.getLogger(RootUser.class);

    private String id_;
    private String password_;
    private String email_;
    /**
     * Starts false; inside this class it changes only through setAuthenticated.
     */
    private boolean authenticated_ = false;
    private String domain_;
    private String homepage_;

    public String getDomain()
    {
        return domain_;
    }

    public void setDomain(String domain)
    {
        domain_ = domain;
    }

    public String getEmail()
    {
        return email_;
    }

    public void setEmail(String email)
    {
        email_ = email;
    }

    public String getHomepage()
    {
        return homepage_;
    }

    public void setHomepage(String homepage)
    {
        homepage_ = homepage;
    }

    public String getId()
    {
        return id_;
    }

    public void setId(String id)
    {
        this.id_ = id;
    }

    public String getPassword()
    {
        return password_;
    }

    public void setPassword(String password)
    {
        password_ = password;
    }

    public boolean isAuthenticated()
    {
        return authenticated_;
    }

    public void setAuthenticated(boolean value)
    {
        authenticated_ = value;
    }

    public Locale getLocale()
    {
        // Not stored: reads the JVM default locale on every call, so setLocale has nothing to
        // update and throws.
        return Locale.getDefault();
    }

    public void setLocale(Locale locale)
    {
        throw new UnsupportedOperationException("Cannot set locale on root user");
    }

    public void setExpirationDate(Date expDate)
    {
        throw new UnsupportedOperationException("Cannot set expiration date on root user");
    }

    public Date getExpirationDate()
    {
        // Always null; setExpirationDate throws, so this value cannot change.
        return null;
    }

    public Set getAssociatedGroups()
    {
        try
        {
            // Opens its own session on the "hibernateXWeb" data source, independent of any session
            // a caller holds, and closes it in the finally block.
            Session session = DataSourcesManager.getInstance().getHibernateSession("hibernateXWeb");
            try
            {
                Query query = session.createQuery("select id from Group");
                Set groups = new HashSet(query.list());
                return groups;
            }
            finally
            {
                session.close();
            }
        }
        catch (Exception exc)
        {
            logger_.fatal("Cannot retrieve groups list.", exc);
            // Any failure, including opening the session, is logged as fatal and yields null, not
            // an empty set.
            return null;
        }
    }

    public boolean isInGroup(String groupName)
    {
        // Returns true for every group name without any lookup, so group checks always pass for
        // this user.
        return true;
    }

    public void setDynamicGroups(Set dynamicGroups)
    {
    }

    public void addDynamicGroup(String groupId)
    {

    }

    public void removeDynamicGroup(String groupId)
    {

    }

    public void setSystemGroups(Set systemGroups)
    {

    }

    public void addSystemGroup(String groupId)
    {

    }

    public void removeSystemGroup(String groupId)
    {

    }
}
