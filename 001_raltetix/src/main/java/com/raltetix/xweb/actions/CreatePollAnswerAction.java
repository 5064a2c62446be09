/*
 * Adds an answer to an existing Poll. Unlike the HibernateAction subclasses, it opens and closes
 * its own Hibernate session from the datasource named in configuration. perform builds the answer
 * from request parameters, loads the poll by POLL_ID, appends the answer to its list, and saves
 * and flushes. On success it redirects to the configured page with POLL_ID. Every failure, whether
 * Hibernate, JNDI or any other exception, is logged and redirects to the error page.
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

/**
 * This action add an answer to a {@link Poll}.
 *
 */
public class CreatePollAnswerAction extends Action {

    /** this action parameters name. */
    static String[] paramNames = new String[]{"POOL_ID", "ANSWER_TEXT"};

    /** logger */
    private static final Logger logger_ = Logger.getLogger(CreatePollAnswerAction.class.getName());

    /** after stored the sondage redirect to this page */
    private String redirectPage_ = "";

    /** if an error occurs redirect to this page */
    private String errorPage_ = "";

    /** jndi name of the hibernate datasource to use */
    private String datasourceName_ = null;

    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.Action#perform(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void perform(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        try {
            String answerText = (String)getParameter("ANSWER_TEXT");
            // A missing or non-numeric POLL_ID throws here, which lands in the outer catch and
            // redirects to the error page.
            Integer pollId = new Integer((String)getParameter("POLL_ID"));
            Integer initialHit = (Integer)getParameter("INITIAL_HIT");


            Answers ans = new Answers();
            ans.setAnswerText(answerText);
            
            // Without INITIAL_HIT the answer's starting count is 0.
            if (initialHit != null)
                ans.setInitialHit(new Long(initialHit.longValue()));
            else
                ans.setInitialHit(new Long(0L));

            
            try {
                // The session is opened per request and closed in the finally block below, even
                // when loading or saving fails.
                Session session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_);

                try {
                    // If no poll has that id, get returns null; the resulting exception is not a
                    // HibernateException, so the outer catch handles it.
                    Poll poll = (Poll)session.get(Poll.class, pollId);
                    poll.getAnswersList().add(ans);

                    session.save(poll);
                    // Flushing sends the pending SQL before the session is closed.
                    session.flush();
                } finally {
                    session.close();
                }
            } catch (HibernateException exc) {
                logger_.error("error saving answer", exc);
                super.redirect(errorPage_, request, response);
                // The return keeps the success redirect below from running after the error
                // redirect has already been issued.
                return;
            } catch (NamingException exc) {
                logger_.error("error saving answer", exc);
                super.redirect(errorPage_, request, response);
                return;
            }

            UrlHelper urlhelper = new UrlHelper(redirectPage_);
            // For example, page "/xweb-res/poll/polldetail.xwb" with poll 7 gets POLL_ID=7
            // appended by UrlHelper.
            urlhelper.appendParam("POLL_ID", pollId.intValue());
            super.clearForm();
            super.redirect(urlhelper.getUrl(), request, response);


        } catch (Exception e) {
            logger_.error("error saving answer", e);
            UrlHelper urlhelper = new UrlHelper(errorPage_);
            super.redirect(urlhelper.getUrl(), request, response);
        }
    }

    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.Action#init(org.w3c.dom.Element)
     */
    @Override
    public void init(Element e) {
        try {
            // The name has no default, while the pages and the datasource fall back to the
            // defaults given.
            setActionName(XMLConfigurator.getParam(e, "name"));
            redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/poll/polldetail.xwb");
            errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/poll/polldetail.xwb");
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", "hibernateXWeb");

        } catch (Exception ex) {
            // Errors are logged and init returns normally, keeping whatever fields were already
            // set.
            logger_.fatal("Error creating the action table.", ex);
        }
    }
}
