/*
 * Contract for a user who has logged in: on top of the User membership checks it carries an id, a
 * password, locale, e-mail, expiration date, homepage and domain. It also has setters and
 * add/remove methods for two sets of group ids, dynamic and system, and a setter for the
 * authenticated flag.
 */
package com.raltetix.xweb.users;

import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Definisce l'interfaccia per un utente loggato.
 */
public interface LoggedUser extends User
{
    public String getId();

    public void setId(String id);

    public String getPassword();

    public void setPassword(String password);

    public Locale getLocale();

    public void setLocale(Locale locale);

    public void setEmail(String eMail);

    public String getEmail();

    public void setExpirationDate(Date expDate);

    public Date getExpirationDate();

    public String getHomepage();

    public void setHomepage(String homepage);

    void setDomain(String domain);

    public String getDomain();

    public void setDynamicGroups(Set dynamicGroups);

    public void addDynamicGroup(String groupId);

    public void removeDynamicGroup(String groupId);

    public void setSystemGroups(Set systemGroups);

    public void addSystemGroup(String groupId);

    public void removeSystemGroup(String groupId);

    void setAuthenticated(boolean authenticated);
}
