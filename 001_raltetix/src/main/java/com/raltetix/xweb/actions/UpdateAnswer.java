/*
 * Replaces one answer of a poll through Hibernate. perform reads POLL_ID, ANSWERS_ID, ANSWER_TEXT
 * and INITIAL_HIT through getParameter and loads the Poll from a session obtained from
 * DataSourcesManager for the configured datasource, defaulting to hibernateXWeb. It puts a newly
 * built Answers into the poll's answer list, updates and flushes, then closes the session. On
 * success it clears the form and redirects with the poll id appended; Hibernate or naming failures
 * redirect to the error page.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.hibernateentities.messages.Answers;
import com.raltetix.xweb.hibernateentities.messages.Poll;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class UpdateAnswer extends Action 
{
	private static final Logger logger_ = Logger.getLogger( UpdateAnswer.class.getName());
	
	String redirectPage_="";
	String errorPage_ = "";
	String moduleId_ = "";
	private String datasourceName_ = null;

	public UpdateAnswer()
	{
		super();
	}

	public void init(Element e)
	{
		setActionName(XMLConfigurator.getParam(e, "name"));
		redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/poll/polldetail.xwb");
		errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/poll/editanswers.xwb");
		moduleId_ = XMLConfigurator.getParam(e, "moduleId", "POLL");
		datasourceName_ = XMLConfigurator.getParam(e, "datasource", "hibernateXWeb");
	}

	public void perform(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException 
		{
		UrlHelper urlhelper = new UrlHelper(redirectPage_);
		
		// Parsing happens outside the try, so a missing or non-numeric value throws from perform
		// instead of redirecting to errorPage_.
		Integer pollId = new Integer((String)getParameter("POLL_ID"));
		Integer answerId = new Integer((String)getParameter("ANSWERS_ID"));
		String answerText = (String)getParameter("ANSWER_TEXT");
		Long initialHit = new Long((String)getParameter("INITIAL_HIT"));
        try 
            {
            Session session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_);
            Poll poll;
            try
            {
            
            poll = (Poll) session.get(Poll.class, pollId);
            Answers ans = new Answers();
            ans.setAnswerText(answerText);
            ans.setInitialHit(initialHit);
            // A brand-new Answers object is passed to the list's set together with answerId, so no
            // field of the earlier entry is carried over.
            poll.getAnswersList().set(answerId, ans);
	            session.update(poll);
	            session.flush();
            }
            finally
            {
            	// The session is closed even when loading or updating fails; afterwards poll is
            	// read only for its id.
            	session.close();
            }
            
            urlhelper.appendParam("POLL_ID",poll.getId());
            
            // POLL_ID and WF_CONTENT_ID both carry the poll id.
            urlhelper.appendParam("WF_CONTENT_ID",poll.getId());
            super.clearForm();
            super.redirect(urlhelper.getUrl(),request,response);
        }
        catch (HibernateException exc)
        {
        	// Only Hibernate and JNDI failures are turned into a redirect; any other runtime
        	// exception propagates out of perform.
        	logger_.error("error updating answer",exc);
            super.redirect(errorPage_,request,response);
            return;
        } catch (NamingException exc) {
        	logger_.error("error updating answer",exc);
            super.redirect(errorPage_,request,response);
            return;
		} 
    }
}
