/*
 * Changes a user's own password from a form with old, new and confirmation fields, then either
 * redirects or posts back. The account is the invoking logged-in user, or, for a caller who is not
 * logged in, the username and domain given as parameters. Only domains served by a
 * HibernateUserFactory are accepted, and that factory makes the change. Every exception becomes a
 * form error followed by a postback.
 */
package com.raltetix.xweb.users.actions;

import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.AnonimousUser;
import com.raltetix.xweb.users.HibernateUserFactory;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.UserFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class ChangePasswordAction extends Action
{
    protected void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            String newPsw = getRequest().getParameter("newpassword");
            String confirmPsw = getRequest().getParameter("confirmpassword");
            String oldPsw = getRequest().getParameter("oldpassword");

            String redirectTo = getRequest().getParameter("redirect_to");

            if (oldPsw == null)
            {
                // A missing old password is passed on as an empty string.
                oldPsw = "";
            }

            if (!newPsw.equals(confirmPsw))
            {
                super.setError("Le password non coincidono");
                throw new DebugLevelException("Le password non coincidono");
            }

            String domain;
            String username;
            User userTmp = super.getInvokingUser();
            if (userTmp instanceof LoggedUser)
            {
                domain = ((LoggedUser) userTmp).getDomain();
                username = ((LoggedUser) userTmp).getId();
            }
            else
            {
                username = (String) getParameter("username");
                domain = (String) getParameter("domain");
            }

            UserFactory userFactory = AbstractUserFactory.getInstance().getDomainFactory(domain);
            if (!(userFactory instanceof HibernateUserFactory))
            {
                throw new Exception("Impossibile cambiare la password per un utente appartenente al dominio '" + domain + "'");
            }

            HibernateUserFactory domainFactory = (HibernateUserFactory) userFactory;
            domainFactory.changeUserPassword(username, oldPsw, newPsw);

            if (getInvokingUser() instanceof AnonimousUser)
            {
                // Keeps the account name and domain in the HTTP session for an anonymous caller,
                // whose identity otherwise exists only in this request's parameters.
                request.getSession().setAttribute("auth_username", username);
                request.getSession().setAttribute("auth_domain", domain);
            }

            // Redirects only to paths on this host: the target must start with a single '/'.
            // Prefixes '//' and '/\' are refused because browsers read them as a host name, and
            // anything else posts back.
            if (!StringUtils.isEmpty(redirectTo) && redirectTo.startsWith("/") && !redirectTo.startsWith("//") && !redirectTo.startsWith("/\\"))
            {
                response.sendRedirect(redirectTo);
            }
            else
            {
                super.postback();
            }

            // Runs after the redirect or postback, so the form is cleared only on success.
            super.clearForm();
        }
        catch (Exception exc)
        {
            super.setError(exc);
            super.postback();
        }
    }

    public void init(Element element) throws Exception
    {
    }
}
