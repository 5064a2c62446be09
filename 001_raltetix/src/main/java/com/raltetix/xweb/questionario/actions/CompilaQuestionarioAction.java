/*
 * Records a user's completed questionnaire from a submitted form. perform loads the questionnaire
 * named by ID, creates a QuestionarioCompilato for the invoking user, reads each request parameter
 * whose first dot-separated token is note or risposta, and saves the collected notes and answers.
 * Other parameters, such as ID itself, are ignored. No explicit transaction is opened here; the
 * connection is closed in a finally block, and the client is redirected to the configured page or
 * the error page.
 */
package com.raltetix.xweb.questionario.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.questionario.Questionario;
import com.raltetix.xweb.questionario.QuestionarioCompilato;
import com.raltetix.xweb.users.LoggedUser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CompilaQuestionarioAction extends Action {

    private Logger logger_ = Logger.getLogger(CompilaQuestionarioAction.class);
    /**
     * Only ID is required; the answer and note parameters are optional and may all be absent,
     * leaving nothing to add before save.
     */
    static String paramNames[] = {"ID" };
    private String redirectPage_;
    private String errorPage_;
    private String datasourceName_;

    /*
     *(non Javadoc)
     * @see com.raltetix.xweb.actions.Action#init(org.w3c.dom.Element)
     */
    public void init(Element e) {
        try {
            setActionName(XMLConfigurator.getParam(e, "name"));
            // Default literals cover missing configuration entries; an exception is logged and not
            // rethrown.
            redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/news/newsdetail.xwb");
            errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/news/addnews.xwb");
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", "xwebConfig");
        } catch (Exception ex) {
            logger_.fatal("Error creating the action table.", ex);
        }
    }

    /*
     *(non Javadoc)
     * @see com.raltetix.xweb.actions.Action#perform(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
         try {
          checkforNullParams(paramNames, request);
          // The cast assumes the invoking user is a LoggedUser; a ClassCastException falls into
          // the generic catch.
          LoggedUser user = (LoggedUser)getInvokingUser();
          // This connection uses the configured datasource name, unlike the sibling actions that
          // call the no-argument getConnection.
          Connection conn = getConnection(datasourceName_);
          int questionarioId = Integer.parseInt(request.getParameter("ID"));
          try {
            Questionario questionario = new Questionario(questionarioId);
            if(!questionario.load(conn)) throw new Exception("Il questionario non è stato trovato");
            QuestionarioCompilato questionarioCompilato = new QuestionarioCompilato(questionario,user.getId());
            // This local variable hides the static paramNames field for the rest of the block.
            Enumeration paramNames = request.getParameterNames();
            // parameter names have the form "<prefix>.<x>.<sezione>.<domanda>"
            while(paramNames.hasMoreElements()){
              String paramName = (String)paramNames.nextElement();
              StringTokenizer tokenizer = new StringTokenizer(paramName,".");
              // The second token is read and skipped in both branches. For example, note.a.2.5
              // calls setNote(2, 5, value), and risposta.a.3.7 with values 12 and 15 calls
              // addRisposta(3, 7, 12) and then addRisposta(3, 7, 15).
              String prefix = tokenizer.nextToken();
              if(prefix.equals("note")){
                tokenizer.nextToken();
                int sezioneId = Integer.parseInt(tokenizer.nextToken());
                // A name with fewer than four tokens throws NoSuchElementException, and
                // non-numeric ids throw NumberFormatException; both go to the generic catch, and
                // their message becomes errMsg.
                int domandaId = Integer.parseInt(tokenizer.nextToken());
                questionarioCompilato.setNote(sezioneId, domandaId, request.getParameter(paramName));
              }else if(prefix.equals("risposta")){
                tokenizer.nextToken();
                int sezioneId = Integer.parseInt(tokenizer.nextToken());
                int domandaId = Integer.parseInt(tokenizer.nextToken());
                // A multi-valued parameter, such as a group of checkboxes, gives one addRisposta
                // call per selected value.
                String[] risposte = request.getParameterValues(paramName);
                for(int i = 0; i<risposte.length; i++)
                  questionarioCompilato.addRisposta(sezioneId,domandaId, Integer.parseInt(risposte[i]));
              }
            }
            questionarioCompilato.save(conn);
            super.redirect(redirectPage_, request, response);
          }finally {
            conn.close();
          }
        } catch (SQLException exc) {
            logger_.error(exc);
            // Here the error page gets no errMsg parameter, unlike the other failure branches.
            super.redirect(errorPage_, request, response);
        } catch (NullParamException exc) {
            logger_.error(exc);
            UrlHelper urlhelper = new UrlHelper(errorPage_);
            urlhelper.appendParam("errMsg", "Id del questionario sconosciuto");
            super.redirect(urlhelper.getUrl(), request, response);
        } catch (Exception exc) {
          // Besides being logged, the trace is also printed to standard error.
          exc.printStackTrace();
            logger_.error(exc);
            UrlHelper urlhelper = new UrlHelper(errorPage_);
            urlhelper.appendParam("errMsg", exc.getMessage());
            super.redirect(urlhelper.getUrl(), request, response);
        }
    }



}
