/*
 * Loads a NewsMessage by NEWS_ID in the Hibernate session it receives and copies title, subtitle,
 * body and dates onto it. It picks the language from the form or the logged-in user, sets
 * permissions from comma-separated user and group lists, and updates it. On success it appends
 * WF_CONTENT_ID to the success URL; on a Hibernate failure it adds messageId and errMsg to the
 * error URL and rethrows.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.NewsMessage;
import com.raltetix.xweb.users.hibernateentities.XWebUser;

import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class UpdateNewsAction extends HibernateAction
{
	@Override
	public void perform(Session session) throws Exception
	{
        Integer id = (Integer) getParameter("NEWS_ID");
        String title = (String) getParameter("title");
		String subTitle = (String) getParameter("subtitle");
		String body = (String) getParameter("body");
		Date publishDate = (Date) getParameter("publishDate");
		Date expirationDate = (Date) getParameter("expirationDate");
		// locale is read as an array, and only its first element is used.
		String[] locale = (String[])getParameter("locale");
      
        NewsMessage news = (NewsMessage) session.get(NewsMessage.class,id);
        news.setTitle(title);
        news.setSubtitle(subTitle);
        news.setBody(body);
        news.setPublishDate(publishDate);
        news.setExpirationDate(expirationDate);
        // A null or blank first value, such as "  ", falls back to the language of the LOGGED_USER
        // session user's locale; that attribute must then be present, or the cast chain throws.
        if (locale[0]==null||locale[0].trim().length()==0)
		{
        	String languageLoggedUser = ((XWebUser)getRequest().getSession().getAttribute("LOGGED_USER")).getLocale().getLanguage();
			news.setLanguage(languageLoggedUser);
		}	
		else
		{
			news.setLanguage(locale[0]);
		}
		
        String users = (String) getParameter("usersList");
        String[] userNames = users.split(",");
        String groups = (String) getParameter("groupsList");
        String[] groupNames = groups.split(",");
        news.setPermissions(groupNames,userNames);
        
        try
		{
			super.appendParamToErrorUrl("messageId",""+news.getId());
        	session.update(news);
		}
        catch (HibernateException exc)
		{
        	logger_.error("error creating news message",exc);
			super.appendParamToErrorUrl("errMsg","Impossibile aggiornare la news");
            throw exc;
		}

		// On success the URL carries WF_CONTENT_ID, whereas the error URL carries messageId.
		super.appendParamToUrl("WF_CONTENT_ID",String.valueOf(news.getId()));
	}
}
