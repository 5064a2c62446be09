/*
 * Adds the user named by the USER_ID request parameter to each group ticked in the groupchecked
 * checkboxes, then updates that user through the action's Hibernate session.
 */
package com.raltetix.xweb.users.actions;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;

import org.hibernate.Session;

public class AddUserToGroupAction extends HibernateAction
{
    public static String GROUPS_CHECKED = "groupchecked";
    static String[] paramNames =
            {
                GROUPS_CHECKED
            };

    public void perform(Session session) throws Exception
    {
        String userId = "";
        try
        {
            userId = getRequest().getParameter("USER_ID");
            HibernateUser usertmp = (HibernateUser) session.get(HibernateUser.class, userId);

            // Per the servlet API this is null when no checkbox was ticked.
            String[] checks = getRequest().getParameterValues(GROUPS_CHECKED);

            HibernateUser.addUserToGroups(usertmp, session, checks);
            session.update(usertmp);
        }
        catch (Exception ne)
        {
            logger_.error("Error adding user to group", ne);
            super.setError("Si \u00e8 verificato un errore durante l'aggiunta dell'utente al gruppo");
            // The error text is set for the page and the exception is rethrown, so the caller
            // still sees the failure.
            throw ne;
        }
    }
}
