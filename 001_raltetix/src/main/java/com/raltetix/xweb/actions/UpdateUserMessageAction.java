/*
 * Loads a user message by its id and replaces its subject, text, dates and recipients from the
 * action parameters. It then passes the message to the Hibernate session for update. The message
 * id goes into the error URL before the update and into the success URL only after it returns.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.UserMessage;

import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Action per aggiornare un messaggio utente
 *
 */
public class UpdateUserMessageAction extends HibernateAction
{
  public void perform(Session session) throws Exception
  {

    // The id must already be an Integer; a parameter of any other type throws ClassCastException.
    Integer id         = (Integer)getParameter("id");
    String subject     = (String)getParameter("subject");
    String message     = (String)getParameter("message");
    Date messageDate   = (Date)getParameter("messageDate");
    Date publishDate   = (Date)getParameter("publishDate");
    Date expirationDate = (Date)getParameter("expirationDate");

    UserMessage userMessage = (UserMessage)session.get(UserMessage.class, id);

    userMessage.setSubject(subject);
    userMessage.setMessage(message);
    userMessage.setMessageDate(messageDate);
    userMessage.setPublishDate(publishDate);
    userMessage.setExpirationDate(expirationDate);

    String users = (String)getParameter("usersList");
    // Splits on commas, so "u1,u2" becomes {"u1","u2"}; groupsList is split the same way.
    String [] userNames = users.split(",");
    
    // The same user names feed both this call and setPermissions below, together with the group
    // names.
    userMessage.setUsersPermission(userNames);

    
    String groups = (String)getParameter("groupsList");
    String [] groupNames = groups.split(",");

    userMessage.setPermissions(groupNames, userNames);

    try
    {
      super.appendParamToErrorUrl("messageId", String.valueOf(userMessage.getId()));
      session.update(userMessage);
    }
    catch(HibernateException exc)
    {
      logger_.error("error creating user message", exc);
      super.appendParamToErrorUrl("errMsg","Impossibile aggiornare il messaggio");
      // Rethrown so the caller handles the failure after errMsg is set on the error URL.
      throw exc;
    }

    super.appendParamToUrl("messageId", String.valueOf(userMessage.getId()));
  }
}
