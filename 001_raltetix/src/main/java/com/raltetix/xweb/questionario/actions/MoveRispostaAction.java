/*
 * Moves one risposta to another position inside a sezione of a questionario by exchanging two
 * slots of that sezione's risposte list, then stores the questionario in a single transaction.
 * init reads the action name, success page, error page and datasource name from the configuration
 * element. perform requires ID, sezione, risposta and to, parses them as integers, loads the
 * questionario on a connection with auto-commit off, rewrites the two slots, calls update and
 * commits. Each handled outcome ends in a redirect, to the success page or to the error page with
 * an errMsg parameter describing a missing or non-numeric parameter, an unknown questionario or a
 * database failure.
 */
package com.raltetix.xweb.questionario.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.questionario.Questionario;
import com.raltetix.xweb.questionario.Risposta;
import com.raltetix.xweb.questionario.Sezione;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * init must run before perform, because perform redirects to the pages that init stores in the
 * fields below.
 */
public class MoveRispostaAction extends Action {
    static String paramSezione="sezione"; 
    static String paramRisposta="risposta";
    static String paramTo="to"; 
    /**
     * Assembled from the name fields above when the class loads, so the presence check and the
     * parsing in perform always look up the same parameter names.
     */
    static String[] paramNames = {"ID",paramSezione,paramRisposta,paramTo};
      
    private Logger logger_ = Logger.getLogger(MoveRispostaAction.class);
    private String redirectPage_;
    private String errorPage_;
    private String datasourceName_;
    
    /**
     * Initializes this <tt>Action</tt> object from the specified <tt>Element</tt>.
     * @param e the element containing the internal representation
     */
    public void init(Element e) {
        // A failure while reading any setting is logged as fatal and not rethrown; the fields
        // after the failing call keep their null value, for example all three pages and the
        // datasource name when "name" cannot be read.
        try {
            // Set the action's name
            setActionName(XMLConfigurator.getParam(e, "name"));
            // Each setting comes from the element under its key, with a built-in value given as
            // the third argument.
            redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/news/newsdetail.xwb"); 
            errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/news/addnews.xwb");
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", "xwebConfig");       
        } catch (Exception ex) {
           logger_.fatal( "Error creating the action table.", ex);
        }
    }

    /**
     * Performs this action.
     */
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        
        // Failures inside the database block only set these two locals; the one redirect decision
        // after that block reads them, so no catch there redirects by itself.
        boolean errorFound=false;
        String errorMessage = "";
        try {
            // A missing parameter raises NullParamException here, before any parsing or database
            // access, and the outer catch sends the request to the error page.
            checkforNullParams(paramNames,request);
            
            // Text that is not a number throws NumberFormatException, which sends the request to
            // the error page.
            int id = Integer.parseInt(request.getParameter("ID"));
            // The questionario is built from the id and filled by load(conn) below; a false result
            // from load turns into an exception whose message "Questionario non trovato" becomes
            // errMsg.
            Questionario questionario = new Questionario(id);
            int sezioneId = Integer.parseInt(request.getParameter(paramSezione));
            int rispostaId = Integer.parseInt(request.getParameter(paramRisposta));
            // The new position inside the sezione's risposte list, passed unchanged as an index to
            // set below.
            int targetPosition = Integer.parseInt(request.getParameter(paramTo));
            
            try {
                
                Sezione sezione;
                Risposta risposta;
                Risposta target;
                
                // With auto-commit off, nothing written by update takes effect before commit;
                // because the connection is obtained inside this try, an SQLException from
                // getConnection or setAutoCommit also yields the database error message.
                Connection conn = getConnection();
                conn.setAutoCommit(false);
                try {
                    if (!questionario.load(conn)) {
                        throw new Exception("Questionario non trovato");
                    }

                    // Both risposte are looked up before the list changes, so target keeps the
                    // entry from position to once the first set has replaced it.
                    sezione = questionario.getSezioni(sezioneId);
                    risposta = sezione.getRisposte(rispostaId);
                    target = sezione.getRisposte(targetPosition);
                    // The writes swap two entries instead of shifting the list: with risposte [A,
                    // B, C], risposta=0 and to=2, and getRisposte(0) and getRisposte(2) returning
                    // A and C, the result is [C, B, A].
                    sezione.getRisposte().set(targetPosition, risposta);
                    sezione.getRisposte().set(rispostaId, target);
                    
                    // update stores the reordered questionario on the same connection, inside the
                    // transaction that commit then ends.
                    questionario.update(conn);
                    conn.commit();
                    } finally {
                        // Executed whether or not commit was reached: after a commit the rollback
                        // finds no pending work, and after a failure it discards what update had
                        // already written; the nested finally still closes the connection if
                        // rollback throws.
                        try {
                            conn.rollback();
                        } finally {
                            conn.close();
                        }
                    }
                 } catch (SQLException e) {
                     // This clause has to come before catch (Exception), since the broader clause
                     // listed first would make it unreachable and the class would not compile;
                     // database errors get a fixed message, anything else forwards its own
                     // message.
                     logger_.error(e);
                     errorMessage = "Errore durante l'aggiornamento del database";
                     errorFound=true;
                 } catch (Exception exc) {
                     logger_.error(exc);
                     errorMessage = exc.getMessage();
                     errorFound=true;
                 }
             // urlhelper_ is inherited and is replaced with a new UrlHelper in each branch before
             // its URL is read, so nothing from a previous request leaks into this redirect.
             if (errorFound) {
                 urlhelper_ = new UrlHelper(errorPage_);
                 urlhelper_.appendParam("errMsg",errorMessage);
                 super.redirect(urlhelper_.getUrl(), request, response);
             } else {
             urlhelper_ = new UrlHelper(redirectPage_);
             super.redirect(urlhelper_.getUrl(), request, response);
             }
        } catch (NullParamException e) {
            // Errore: un parametro obbligatorio non e' stato passato
            logger_.error(e);
            urlhelper_ = new UrlHelper(errorPage_);
            urlhelper_.appendParam("errMsg","Id del questionario sconosciuto");
            super.redirect(urlhelper_.getUrl(), request, response);
        } catch (NumberFormatException e) {
            // Reached when any of ID, sezione, risposta or to is not an integer; the user sees the
            // same text as for a missing parameter, which mentions only the questionario id.
            logger_.error(e);
            urlhelper_ = new UrlHelper(errorPage_);
            urlhelper_.appendParam("errMsg","Id del questionario sconosciuto");
            super.redirect(urlhelper_.getUrl(), request, response);
        }
    }

}
