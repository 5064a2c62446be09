/*
 * Records the logged-in user's answers on a poll inside one Hibernate transaction, then redirects
 * or posts back. perform opens a session on the configured datasource, loads the poll and runs a
 * fixed chain of checks. It then votes once per submitted answer and commits. Any exception skips
 * the commit, is stored with setError, and routes to the error page or a postback. init sets the
 * datasource and the two optional pages.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.hibernateentities.messages.Poll;
import com.raltetix.xweb.hibernateentities.messages.WFStatus;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;

/** 
 * Classe che si occupa dei voti dell'utente collegato, fatto questo
 * aggiornata il poll salva l'istanza aggiornata sulla base di dati e 
 * vieneffettuata la redirect alla pagina configurata o il postback.
 */
public class VotePollAction extends Action
{
    private static final Logger logger_ = Logger.getLogger(VotePollAction.class);
    
    /**
     * A multi-valued request parameter; each value is the number of one chosen answer.
     */
    private static final String ANSWER_PARAM = "answer";
    private static final String POLL_ID_PARAM = "poll_id";
    
    private String datasource_;
    private String page_;
    private String errorPage_;
    
    /**
     * Inizializza l'azione
     * @param e elemento dell'xml da cui si leggono le proprietà 
     * per inizializzare l'azione
     */
    public void init(Element e) throws Exception
    {
        page_ = XMLConfigurator.getParam(e, "page", null);
        // When absent, errors fall back to a postback instead of a redirect.
        errorPage_ = XMLConfigurator.getParam(e, "error-page", null);
        // Defaults to hibernateXWeb when the configuration names no datasource.
        datasource_ = XMLConfigurator.getParam(e,"datasource","hibernateXWeb");
    }
    
    protected void perform(HttpServletRequest request, 
                         HttpServletResponse response)
        throws IOException, ServletException
    {
        try
        {
            // A missing or non-numeric poll_id throws here, before any session is opened, and goes
            // straight to the error path.
            Integer pollId = new Integer(request.getParameter(POLL_ID_PARAM));
            String[] answers = request.getParameterValues(ANSWER_PARAM);
                                
            Session session = 
                DataSourcesManager.getInstance().getHibernateSession(datasource_);
            
            try
            {
                // Each failed check below throws before commit, so no vote is written, and the
                // session is still closed in finally.
                Transaction transaction = session.beginTransaction();
                
                //Get the poll by id
                Poll poll = (Poll)session.get(Poll.class, pollId); 
                if (poll == null)
                    throw new Exception("Poll with id " + pollId + " not found");
                
                //user must be a logged user
                User invokingUser = getInvokingUser();
                // Anonymous users are rejected before the permission, status and double-vote
                // checks run.
                if (!(invokingUser instanceof LoggedUser))
                    throw new Exception("Anonimous users cannot vote polls");
                LoggedUser loggedUser = (LoggedUser)invokingUser; 
                                    
                if (!poll.isVisibleBy(loggedUser))
                {
                    throw new Exception("User does not have permissions on the poll");
                }
                
                //poll must be in the published status
                if (poll.getStatus().getId() != WFStatus.PUBLISHED)
                {
                    throw new Exception("Poll is not published"); 
                }
                
                //if user already voted give an error
                if (poll.getUsersThatVoted().contains(loggedUser.getId()))
                {
                    throw new Exception("User has already voted this poll"); 
                }
                
                // The already-voted check runs once before this loop, so several answers in one
                // request are all recorded; answers {"2","5"} calls vote twice for the same user.
                // With no answer parameter, answers is null and the length access throws into the
                // error path.
                for (int i = 0; i < answers.length; i++) 
                {
                    poll.vote(loggedUser.getId(), Integer.parseInt(answers[i]));
                }
                
                transaction.commit();
                
                // The redirect or postback happens before finally closes the session.
                if (page_ != null)
                    super.redirect(page_, request, response);
                else
                    super.postback();
            }
            finally
            {
                session.close();
            }
        }
        catch(Exception e)
        {
        	// The exception is stored before logging so the redirect or postback can show it.
        	super.setError(e);
            logger_.error("Error voting poll", e);
            if (errorPage_ != null)
                super.redirect(errorPage_, request, response);
            else
                super.postback();
        }
    }
}
