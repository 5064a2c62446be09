/*
 * Registers a new XWebUser from the request fields in a domain served by a HibernateUserFactory,
 * or in xweb when DOMAIN_NAME is absent. The steps run in a fixed order: profile fields, locale
 * parsed from LOCALE, a check that the id is free in the domain, the password set through the
 * factory, an optional immediate password expiration, and finally session.save.
 */
package com.raltetix.xweb.users.actions;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.i18n.I18nSystem;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.HibernateUserFactory;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.UserFactory;
import com.raltetix.xweb.users.UsersHelper;
import com.raltetix.xweb.users.exceptions.UnknownUserException;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;
import com.raltetix.xweb.users.hibernateentities.XWebUser;

import java.util.Date;
import java.util.Locale;

import org.hibernate.Session;

public class CreateUserAction extends HibernateAction
{
    /**
     * Request parameter, read as an array of values, whose entries force the password to expire at
     * creation.
     */
    private static final String IMMEDIATE_PASSWORD_EXPIRATION_PARAM = "IMMEDIATE_PASSWORD_EXPIRATION";

    static int DEFAULT_STATUS = 1;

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
        // Only the first gender value is kept; an empty array throws
        // ArrayIndexOutOfBoundsException.
        utente.setGender(gender[0]);
        utente.setHomepage((String) getParameter(UsersHelper.HOMEPAGE));
        utente.setFax((String) getParameter(UsersHelper.FAX));
        utente.setBirthday((Date) getParameter(UsersHelper.BIRTHDATE));

        Locale locale = I18nSystem.parseLocale((String) getParameter(UsersHelper.LOCALE));
        utente.setLocale(locale);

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
        try
        {
            // The id counts as free when getUser throws UnknownUserException or returns null; a
            // non-null user sets the page error and throws.
            LoggedUser user = domainFactory.getUser(userId);
            if (user != null)
            {
                super.setError("Nome utente gi\u00e0 utilizzato nel dominio");
                throw new DebugLevelException("A user with same name already exists in domain '" + domainName + "'");
            }
        }
        catch (UnknownUserException exc)
        {
            // Nome utente libero nel dominio
        }

        String password = getRequest().getParameter(UsersHelper.PASSWORD);
        // The factory decides whether the password is hashed, unlike CloneUserAction, which hashes
        // it itself.
        domainFactory.setUserPassword(utente, password);
        String[] immediateExp = (String[]) getParameter(IMMEDIATE_PASSWORD_EXPIRATION_PARAM);
        // A non-empty array of values expires the password at once by setting its expiration date
        // to now; an empty array leaves it unset.
        if (immediateExp.length > 0)
        {
            utente.setPasswordExpirationDate(new Date());
        }

        // Saved last, so an exception from any earlier step leaves this method before the user is
        // saved.
        session.save(utente);
    }
}
