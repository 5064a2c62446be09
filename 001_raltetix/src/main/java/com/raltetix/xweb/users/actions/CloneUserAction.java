/*
 * Creates a new XWebUser from the profile fields of the request and gives it the same group ids as
 * the existing user named by CLONED_USER_ID. The target domain, xweb by default, must be served by
 * a HibernateUserFactory, whose setting decides whether the password is stored hashed. The new
 * user is saved only after every field and group is set.
 */
package com.raltetix.xweb.users.actions;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.HibernateUserFactory;
import com.raltetix.xweb.users.PasswordUtils;
import com.raltetix.xweb.users.UserFactory;
import com.raltetix.xweb.users.UsersHelper;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;
import com.raltetix.xweb.users.hibernateentities.XWebUser;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.hibernate.Session;

public class CloneUserAction extends HibernateAction
{
    public void perform(Session session) throws Exception
    {
        HibernateUser utente = new XWebUser();

        String userId = getRequest().getParameter(UsersHelper.USER_ID);
        utente.setId(userId);

        utente.setFirstname((String) getParameter(UsersHelper.FIRSTNAME));
        utente.setLastname((String) getParameter(UsersHelper.LASTNAME));
        utente.setAddress((String) getParameter(UsersHelper.ADDRESS));
        utente.setCity((String) getParameter(UsersHelper.CITY));
        utente.setProv((String) getParameter(UsersHelper.PROV));
        utente.setZipCode((String) getParameter(UsersHelper.ZIPCODE));
        utente.setState((String) getParameter(UsersHelper.STATE));
        utente.setPhone((String) getParameter(UsersHelper.PHONE));
        utente.setMobile((String) getParameter(UsersHelper.MOBILE));
        utente.setEmail((String) getParameter(UsersHelper.EMAIL));

        String[] gender = (String[]) getParameter(UsersHelper.GENDER);
        // The gender parameter arrives as an array and only its first value is kept; an empty
        // array throws ArrayIndexOutOfBoundsException.
        utente.setGender(gender[0]);
        utente.setHomepage((String) getParameter(UsersHelper.HOMEPAGE));
        utente.setFax((String) getParameter(UsersHelper.FAX));

        utente.setBirthday((Date) getParameter(UsersHelper.BIRTHDATE));
        // Language and country come from two separate parameters, unlike CreateUserAction, which
        // parses a single LOCALE value.
        utente.setLocale(new Locale((String) getParameter(UsersHelper.LANGUAGE),
                                    (String) getParameter(UsersHelper.COUNTRY)));

        String domainName = (String) getParameter(UsersHelper.DOMAIN_NAME);
        if (domainName == null)
        {
            domainName = UsersHelper.XWEB_DOMAIN;
        }

        UserFactory userFactory = AbstractUserFactory.getInstance().getDomainFactory(domainName);
        if (!(userFactory instanceof HibernateUserFactory))
        {
            throw new Exception("User cannot be created in domain '" + domainName + "'");
        }

        HibernateUserFactory domainFactory = (HibernateUserFactory) userFactory;

        String password = getRequest().getParameter(UsersHelper.PASSWORD);
        if (domainFactory.isPasswordEncrypted() && (password != null))
        {
            // Hashes here with PasswordUtils instead of through the factory. A null password is
            // stored as null; any other password becomes a 24-character Base64 MD5 digest.
            password = PasswordUtils.hashPassword(password);
        }
        utente.setPassword(password);

        String originalUserId = getRequest().getParameter("CLONED_USER_ID");
        // Loaded as XWebUser; session.get returns null when no such row exists.
        HibernateUser originalUser = (HibernateUser) session.get(XWebUser.class, originalUserId);

        Set associatedGroups = originalUser.getAssociatedGroups();
        Iterator groups = associatedGroups.iterator();
        while (groups.hasNext())
        {
            String groupId = (String) groups.next();
            // Only the stored group ids are copied, read through getAssociatedGroups.
            utente.addGroup(groupId);
        }

        session.save(utente);
    }
}
