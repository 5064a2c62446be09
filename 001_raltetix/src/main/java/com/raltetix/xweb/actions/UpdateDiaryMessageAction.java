/*
 * Loads a Diary by id in the Hibernate session it receives, copies the subject, message and dates
 * onto it, sets permissions from comma-separated user and group lists, and updates it. The message
 * id is added to the error URL before the update and to the success URL after it. On a Hibernate
 * failure it adds errMsg and rethrows.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.Diary;

import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class UpdateDiaryMessageAction extends HibernateAction
{
	@Override
	public void perform(Session session) throws Exception
	{
        // These casts require getParameter to already hold an Integer and Date objects; a raw
        // String value would throw ClassCastException.
        Integer id = (Integer) getParameter("id");
		String subject = (String) getParameter("subject");
		String message = (String) getParameter("message");
		Date messageDate = (Date) getParameter("messageDate");
		Date publishDate = (Date) getParameter("publishDate");
		Date expirationDate = (Date) getParameter("expirationDate");
        
        Diary diary = (Diary) session.get(Diary.class, id);
        diary.setSubject(subject);
        diary.setMessage(message);
        diary.setMessageDate(messageDate);
        diary.setPublishDate(publishDate);
        diary.setExpirationDate(expirationDate);
            
        String users = (String) getParameter("usersList");
        // split turns "g1,g2" into ["g1","g2"]; a missing usersList or groupsList is null and
        // throws NullPointerException here.
        String[] userNames = users.split(",");
        String groups = (String) getParameter("groupsList");
        String[] groupNames = groups.split(",");
        diary.setPermissions(groupNames,userNames);
        
        try
		{
			// The id goes on the error URL before update, so a failed update still reports which
			// message it was.
			super.appendParamToErrorUrl("messageId",""+diary.getId());
        	session.update(diary);
		}
        catch (HibernateException exc)
		{
        	logger_.error("error creating diary message",exc);
			super.appendParamToErrorUrl("errMsg","Impossibile aggiornare il messaggio");
            throw exc;
		}

        super.appendParamToUrl("messageId",""+diary.getId());
	}
}
