/*
 * Builds a Poll from the upper-case form parameters, with the logged-in user as author. It grants
 * access to the listed users and groups, saves the poll and appends its id to the redirect URL as
 * both WF_CONTENT_ID and POLL_ID.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.Poll;
import com.raltetix.xweb.users.LoggedUser;

import java.util.Date;

import org.hibernate.CallbackException;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Creates a {@link Poll}.
 *
 */
public class CreatePollAction extends HibernateAction {

    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.HibernateAction#perform(org.hibernate.Session)
     */
    @Override
    public void perform(Session session) throws Exception {
        
        String description = (String)getParameter("DESCRIPTION");
        String question = (String)getParameter("QUESTION");
        Date   publishDate = (Date)getParameter("PUBLISH_DATE");
        Date   expirationDate = (Date) getParameter("EXPIRATION_DATE");
        // Only the first QUESTION_TYPE value is used; a non-numeric value throws
        // NumberFormatException before anything is saved.
        Integer   questionType = new Integer(((String[])getParameter("QUESTION_TYPE"))[0]);
        
        LoggedUser loggedUser = (LoggedUser)getRequest().getSession().getAttribute("LOGGED_USER");
                
        Poll poll = new Poll();
        poll.setDescription(description);
        poll.setQuestion(question);
        poll.setPublishDate(publishDate);
        poll.setExpirationDate(expirationDate);
        poll.setQuestionType(questionType);
        poll.setAuthor(loggedUser.getId());

        // users permission
        String users = (String)getParameter("usersList");
        // For example "u1,u2" gives two user names that are passed to addUsersPermission.
        String[] userNames = users.split(",");
        poll.addUsersPermission(userNames);
        
        // groups permission
        String groups = (String)getParameter("groupsList");
        String[] groupNames = groups.split(",");
        poll.addGroupsPermission(groupNames);
        
        
        try {
            session.save(poll);
        } catch (CallbackException cbe) {
            // Passed through untouched; only other Hibernate failures are logged and get the
            // errMsg parameter.
            throw cbe;
        } catch (HibernateException exc) {
            logger_.error("error creating poll", exc);
            super.appendParamToErrorUrl("errMsg", "Impossibile creare il sondaggio");
            throw exc;
        }
        
        // The id is readable here because save has assigned it.
        super.appendParamToUrl("WF_CONTENT_ID", "" + poll.getId());
        super.appendParamToUrl("POLL_ID", "" + poll.getId());
        // The form is cleared only after the poll has been saved.
        super.clearForm();
    }

}
