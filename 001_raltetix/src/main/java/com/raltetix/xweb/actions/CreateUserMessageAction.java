/*
 * Builds a UserMessage from form parameters, with the logged-in user as author. It grants access
 * to the comma-separated user and group lists, saves the message through the given session and
 * passes the new id on as messageId.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.UserMessage;
import com.raltetix.xweb.users.LoggedUser;

import java.util.Date;

import org.hibernate.CallbackException;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Creates a {@link UserMessage} message.
 * 
 *
 */
public class CreateUserMessageAction extends HibernateAction {

    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.HibernateAction#perform(org.hibernate.Session)
     */
    @Override
    public void perform(Session session) throws Exception {
        
        // The casts expect the parameters already converted, for example the three date fields as
        // Date objects.
        String subject = (String)getParameter("subject");
        String message = (String)getParameter("message");
        Date   messageDate = (Date)getParameter("messageDate");
        Date   publishDate = (Date) getParameter("publishDate");
        Date   expirationDate = (Date) getParameter("expirationDate");
        
        // The author comes from the LOGGED_USER session attribute, not from the request.
        LoggedUser loggedUser = (LoggedUser)getRequest().getSession().getAttribute("LOGGED_USER");
                
        UserMessage userMessage = new UserMessage();
        userMessage.setSubject(subject);
        userMessage.setMessage(message);
        userMessage.setMessageDate(messageDate);
        userMessage.setPublishDate(publishDate);
        userMessage.setExpirationDate(expirationDate);
        userMessage.setAuthor(loggedUser.getId());
        
        // users permission
        String users = (String)getParameter("usersList");
        // A list such as "u1,u2,," gives two names, because trailing empty entries are dropped by
        // split.
        String[] userNames = users.split(",");
        userMessage.addUsersPermission(userNames);
        
        // groups permission
        String groups = (String)getParameter("groupsList");
        String[] groupNames = groups.split(",");
        userMessage.addGroupsPermission(groupNames);
        
        
        try {
            session.save(userMessage);
        } catch (CallbackException cbe) {
            // CallbackException extends HibernateException, so it must be caught first to bypass
            // the logging and the error parameter.
            throw cbe;
        } catch (HibernateException exc) {
            logger_.error("error creating user message", exc);
            super.appendParamToErrorUrl("errMsg", "Impossibile creare il messaggio");
            throw exc;
        }
        
        // The id generated by save is passed on to the next page.
        super.appendParamToUrl("messageId", "" + userMessage.getId());
        // The form is cleared only after a successful save.
        super.clearForm();
    }

}
