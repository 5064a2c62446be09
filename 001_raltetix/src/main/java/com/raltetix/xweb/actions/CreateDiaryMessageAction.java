/*
 * Builds a Diary message from form parameters, with the logged-in user as author. It grants access
 * to the comma-separated user and group lists, saves it through the given Hibernate session and
 * passes the new id on in the redirect URL.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.Diary;
import com.raltetix.xweb.users.LoggedUser;

import java.util.Date;

import org.hibernate.CallbackException;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Creates a {@link Diary} message.
 *
 */
public class CreateDiaryMessageAction extends HibernateAction {

    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.HibernateAction#perform(org.hibernate.Session)
     */
    @Override
    public void perform(Session session) throws Exception {
        
        // The casts expect parameters already converted to their types, for example the date
        // fields as Date objects.
        String subject = (String)getParameter("subject");
        String message = (String)getParameter("message");
        Date   messageDate = (Date)getParameter("messageDate");
        Date   publishDate = (Date) getParameter("publishDate");
        Date   expirationDate = (Date) getParameter("expirationDate");
        
        LoggedUser loggedUser = (LoggedUser)getRequest().getSession().getAttribute("LOGGED_USER");
                
        Diary diary = new Diary();
        diary.setSubject(subject);
        diary.setMessage(message);
        diary.setMessageDate(messageDate);
        diary.setPublishDate(publishDate);
        diary.setExpirationDate(expirationDate);
        diary.setAuthor(loggedUser.getId());
        
        // users permission
        String users = (String)getParameter("usersList");
        // Splitting "u1,u2," gives ["u1", "u2"], because String.split drops trailing empty
        // strings.
        String[] userNames = users.split(",");
        diary.addUsersPermission(userNames);
        
        // groups permission
        String groups = (String)getParameter("groupsList");
        String[] groupNames = groups.split(",");
        diary.addGroupsPermission(groupNames);
        
        
        try {
            session.save(diary);
        } catch (CallbackException cbe) {
            // CallbackException is a subclass of HibernateException, so catching it first lets it
            // pass through without logging or an error URL parameter.
            throw cbe;
        } catch (HibernateException exc) {
            logger_.error("error creating diary message", exc);
            // This error parameter is added only for persistence failures other than callback
            // ones.
            super.appendParamToErrorUrl("errMsg", "Impossibile creare il messaggio");
            throw exc;
        }
        
        // Session.save assigns the generated id to the entity, so it can be read right after.
        super.appendParamToUrl("messageId", "" + diary.getId());
        // The form is cleared only after a successful save.
        super.clearForm();
    }

}
