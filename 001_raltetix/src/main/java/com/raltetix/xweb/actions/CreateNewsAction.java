/*
 * Builds a NewsMessage from form parameters, with the logged-in user as author. Its language is
 * taken from the locale parameter, or from the user's own locale when that parameter is blank. It
 * grants access to the listed users and groups, saves the message and passes its id under both
 * NEWS_ID and WF_CONTENT_ID. The method is synchronized, so concurrent calls on the same action
 * instance run one at a time.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.NewsMessage;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.hibernateentities.XWebUser;

import java.util.Date;

import org.hibernate.CallbackException;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Creates a {@link NewsMessage} message.
 * Retrieves parameter locale and assigns the default locale from {@link XWebUser}
 * if it is missing or empty.
 * 
 *
 */
public class CreateNewsAction extends HibernateAction {

    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.HibernateAction#perform(org.hibernate.Session)
     */
    @Override
    public synchronized void perform(Session session) throws Exception {
        
        String title = (String)getParameter("title");
        String subtitle = (String)getParameter("subtitle");
        String body = (String)getParameter("body");
        Date   publishDate = (Date)getParameter("publishDate");
        Date   expirationDate = (Date) getParameter("expirationDate");
        
        LoggedUser loggedUser = (LoggedUser)getRequest().getSession().getAttribute("LOGGED_USER");
        // Locale arrives as an array of values; only the first element is used.
        String[] locale=(String[])getParameter("locale");
                        
        NewsMessage news = new NewsMessage();
        news.setTitle(title);
        news.setSubtitle(subtitle);
        news.setBody(body);
        news.setPublishDate(publishDate);
        news.setExpirationDate(expirationDate);
        news.setAuthor(loggedUser.getId());
        // A null or whitespace-only first value falls back to the user's language, for example
        // "en" when the user's locale is English.
        if (((locale[0]==null)) || (locale[0].trim().length()==0)){
                // The same LOGGED_USER attribute is cast here to XWebUser, so the stored object
                // must be of both types.
                String languageLoggedUser=((XWebUser)getRequest().getSession().getAttribute("LOGGED_USER")).getLocale().getLanguage();        
                news.setLanguage(languageLoggedUser);
        }else{
            news.setLanguage(locale[0]);
        }
        
        // users permission
        String users = (String)getParameter("usersList");
        // The list is split on commas with no trimming, so "u1, u2" yields " u2" with a leading
        // space.
        String[] userNames = users.split(",");
        news.addUsersPermission(userNames);
        
        // groups permission
        String groups = (String)getParameter("groupsList");
        String[] groupNames = groups.split(",");
        news.addGroupsPermission(groupNames);
        
        
        try {
            session.save(news);
        } catch (CallbackException cbe) {
            // Rethrown ahead of the general HibernateException handler, which would otherwise log
            // it and add the error parameter.
            throw cbe;
        } catch (HibernateException exc) {
            logger_.error("error creating news message", exc);
            super.appendParamToErrorUrl("errMsg", "Impossibile creare la news");
            throw exc;
        }
        
        super.appendParamToUrl("NEWS_ID", news.getId() + "");
        // The same generated id is sent under two names, so both news pages and workflow pages can
        // read it.
        super.appendParamToUrl("WF_CONTENT_ID", news.getId() + "");
        super.clearForm();
    }

}
