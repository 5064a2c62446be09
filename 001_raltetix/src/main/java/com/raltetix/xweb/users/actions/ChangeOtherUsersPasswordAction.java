/*
 * Sets a new password for the user named by USER_ID in the domain chosen by the action
 * configuration. The domain must be served by a HibernateUserFactory, and the new password must
 * match its confirmation. The factory encrypts the password, it is stored with an expiration date
 * of now, and success=true is added to the result URL.
 */
package com.raltetix.xweb.users.actions;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.HibernateUserFactory;
import com.raltetix.xweb.users.UserFactory;
import com.raltetix.xweb.users.UsersHelper;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;

import java.util.Date;

import org.hibernate.Session;
import org.w3c.dom.Element;

public class ChangeOtherUsersPasswordAction extends HibernateAction
{
    private String domain_;

    public void perform(Session session) throws Exception
    {
        String userId = getRequest().getParameter("USER_ID");
        String newPsw = getRequest().getParameter("newpassword");
        String confirmPsw = getRequest().getParameter("confirmpassword");

        UserFactory userFactory = AbstractUserFactory.getInstance().getDomainFactory(domain_);
        if (!(userFactory instanceof HibernateUserFactory))
        {
            // Checked before the passwords are compared, so a wrong domain fails even when they
            // match.
            throw new Exception("Impossibile cambiare la password per un utente appartenente al dominio '" + domain_ + "'");
        }

        if (!newPsw.equals(confirmPsw))
        {
            super.setError("Le Password non coincidono");
            throw new Exception("Password errata");
        }

        HibernateUserFactory hibFactory = (HibernateUserFactory) userFactory;
        HibernateUser user = (HibernateUser) hibFactory.getUser(userId);
        user.setPassword(hibFactory.encryptPassword(newPsw));
        // Stamped with the current time, not a future date.
        user.setPasswordExpirationDate(new Date());

        session.update(user);

        super.appendParamToUrl("success", "true");

    }

    public void init(Element element) throws Exception
    {
        super.init(element);
        // Read from the "domain" param, defaulting to "xweb" when it is absent.
        domain_ = XMLConfigurator.getParam(element, "domain", UsersHelper.XWEB_DOMAIN);
    }
}
