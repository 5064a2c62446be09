/*
 * Loads the poll whose id is in POLL_ID and overwrites its description, question, dates, question
 * type and group and user permissions from the action parameters. It then hands the poll to the
 * Hibernate session for update. The id is added to the error URL before the update and to the
 * success URL only after the update returns.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.Poll;

import java.util.Date;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class UpdatePollAction extends HibernateAction
{

  public void perform(Session session) throws Exception
  {
    // POLL_ID arrives as a String and is parsed here, so a non-numeric value throws
    // NumberFormatException before any lookup.
    Integer     pollId         = new Integer((String)getParameter("POLL_ID")) ;
    String      description    = (String)getParameter("DESCRIPTION");
    String      question       = (String)getParameter("QUESTION");
    Date        publishDate    = (Date)getParameter("PUBLISH_DATE");
    Date        expirationDate = (Date)getParameter("EXPIRATION_DATE");
    // QUESTION_TYPE is read as a multi-valued parameter, and only its first value is used.
    Integer     questionType   = new Integer(((String[])getParameter("QUESTION_TYPE"))[0]);

    Poll poll = (Poll)session.get(Poll.class, pollId);
    poll.setDescription(description);
    poll.setQuestion(question);
    poll.setPublishDate(publishDate);
    poll.setExpirationDate(expirationDate);
    poll.setQuestionType(questionType);

    String users = (String)getParameter("usersList");
    // Splits on commas, so "u1,u2" becomes {"u1","u2"}; groupsList below is split the same way.
    String [] userNames = users.split(",");
    
    String groups = (String)getParameter("groupsList");
    String [] groupNames = groups.split(",");

    poll.setPermissions(groupNames, userNames);

    try
    {
      super.appendParamToErrorUrl("POLL_ID", String.valueOf(poll.getId()));
      super.appendParamToErrorUrl("WF_CONTENT_ID", String.valueOf(poll.getId()));
      session.update(poll);
    }
    catch(HibernateException exc)
    {
      logger_.error("error creating poll", exc);
      super.appendParamToErrorUrl("errMsg","Impossibile aggiornare il sondaggio");
      // Rethrown so the caller handles the failure after errMsg has been added to the error URL.
      throw exc;
    }

    super.appendParamToUrl("POLL_ID", String.valueOf(poll.getId()));
    super.appendParamToUrl("WF_CONTENT_ID", String.valueOf(poll.getId()));
  }
}
