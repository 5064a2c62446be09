/*
 * Authenticates configured administrator accounts held in memory instead of a database. init turns
 * each user element into a RootUser keyed by its name and reads the encryptPassword switch.
 * authenticate compares the stored password with the submitted one, hashing the submitted one
 * first when that switch is on. terminate empties the map.
 */
package com.raltetix.xweb.users;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.auth.AuthenticationException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RootUserFactory implements UserFactory
{
    private Map users_ = new HashMap();
    private boolean encryptPassword_ = true;

    public LoggedUser getUser(String userId) throws Exception
    {
        // Returns null, not an exception, for an unknown id.
        return (LoggedUser) users_.get(userId);
    }

    public void authenticate(String userId, String password) throws AuthenticationException
    {
        if (!users_.containsKey(userId))
        {
            throw new AuthenticationException();
        }

        LoggedUser user = (LoggedUser) users_.get(userId);
        if (user.getPassword() == null)
        {
            throw new AuthenticationException();
        }

        String digest = password;
        if (encryptPassword_)
        {
            // With encryption on, the configured password must already be in hashed form, the
            // Base64 MD5 digest, which is 24 characters for any input. A null password hashes to
            // null and then fails the equals check below.
            digest = PasswordUtils.hashPassword(password);
        }

        if (!user.getPassword().equals(digest))
        {
            throw new AuthenticationException();
        }
    }

    public void init(Element element, ServletContext context) throws ConfigurationException
    {
        // getElementsByTagName matches user elements at any depth; a repeated name replaces the
        // earlier entry in the map.
        NodeList users = element.getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++)
        {
            Element user = (Element) users.item(i);
            if (!user.hasAttribute("name"))
            {
                throw new ConfigurationException("Missing 'name' attribute in 'user' element");
            }

            if (!user.hasAttribute("password"))
            {
                throw new ConfigurationException("Missing 'password' attribute in 'user' element");
            }

            RootUser rootUser = new RootUser();
            rootUser.setId(user.getAttribute("name"));
            rootUser.setPassword(user.getAttribute("password"));

            users_.put(rootUser.getId(), rootUser);
        }

        String encrypt = XMLConfigurator.getAttribute(element, "encryptPassword");
        if (encrypt != null && !"".equals(encrypt))
        {
            // Boolean.valueOf gives true only for "true" in any letter case, so any other
            // non-empty value turns hashing off; an absent or empty attribute keeps the default
            // true.
            encryptPassword_ = Boolean.valueOf(encrypt).booleanValue();
        }
    }

    public void terminate(ServletContext context) throws Exception
    {
        users_.clear();
    }

    public boolean isPasswordEncrypted()
    {
        return encryptPassword_;
    }
}
