/*
 * Deletes one risposta from a sezione of a questionario and stores the change in one transaction.
 * init reads the action name, success page, error page and datasource name from the configuration
 * element. perform requires ID, sezione and risposta, parses them as integers, loads the
 * questionario on a connection with auto-commit off, finds the risposta through its sezione,
 * removes it, calls update and commits. Each handled outcome redirects, either to the success page
 * or to the error page with an errMsg parameter for a missing or non-numeric parameter, an unknown
 * questionario or a database failure.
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
 * perform depends on init having stored the redirect pages first.
 */
public class RemoveRispostaAction extends Action {
    /**
     * The same names appear again as string literals in perform's getParameter calls, so the two
     * lists must be kept matching by hand.
     */
    static String[] paramNames = {"ID","sezione","risposta"};
      
    private Logger logger_ = Logger.getLogger(RemoveRispostaAction.class);
    private String redirectPage_;
    private String errorPage_;
    private String datasourceName_;
    
    /**
     * Initializes this <tt>Action</tt> object from the specified <tt>Element</tt>.
     * @param e the element containing the internal representation
     */
    public void init(Element e) {
        // Any failure while reading the settings is logged as fatal and swallowed, so fields
        // assigned after the failing call stay null.
        try {
            // Set the action's name
            setActionName(XMLConfigurator.getParam(e, "name"));
            // Each setting is looked up in the element by key, with a built-in value given as the
            // third argument.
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
        
        // The database block only records failures here; the one redirect decision after the block
        // reads these values.
        boolean errorFound=false;
        String errorMessage = "";
        try {
            // A parameter that was not passed raises NullParamException, which bypasses parsing
            // and the database and is handled by the outer catch.
            checkforNullParams(paramNames,request);
            // Non-numeric text throws NumberFormatException, which sends the request to the
            // error page.
            int id = Integer.parseInt(request.getParameter("ID"));
            // The questionario is filled by load(conn) below; if load returns false the error page
            // shows "Questionario non trovato".
            Questionario questionario = new Questionario(id);
            int sezioneId = Integer.parseInt(request.getParameter("sezione"));
            int rispostaId = Integer.parseInt(request.getParameter("risposta"));
            try {
                Sezione sezione;
                Risposta risposta;
                Connection conn = getConnection();
                // Auto-commit off means the removal saved by update becomes permanent only at
                // commit; getConnection and setAutoCommit sit inside the try, so their
                // SQLException reaches the database clause.
                conn.setAutoCommit(false);
                try {
                    if (!questionario.load(conn)) {
                        throw new Exception("Questionario non trovato");
                    }
                    // The risposta is fetched with getRisposte and that same object is passed to
                    // removeRisposte, so the id lookup selects what is removed.
                    sezione =questionario.getSezioni(sezioneId);
                    risposta = sezione.getRisposte(rispostaId);
                    sezione.removeRisposte(risposta);
                    // update writes the questionario, now without that risposta, on the same
                    // connection, inside the transaction commit closes.
                    questionario.update(conn);
                    conn.commit();
                    } finally {
                        // Executes after success as well as failure: after commit the rollback has
                        // nothing pending, after an exception it discards partial writes; the
                        // inner finally still closes the connection if rollback throws.
                        try {
                            conn.rollback();
                        } finally {
                            conn.close();
                        }
                     }
                 } catch (SQLException e) {
                     // Must stay ahead of catch (Exception), which would otherwise leave this
                     // clause unreachable and break compilation; database errors get a fixed
                     // message, other exceptions pass their own.
                     logger_.error(e);
                     errorMessage = "Errore durante l'aggiornamento del database";
                     errorFound=true;
                 } catch (Exception exc) {
                     logger_.error(exc);
                     errorMessage = exc.getMessage();
                     errorFound=true;
                 }
             // urlhelper_ is an inherited field, set to a new UrlHelper in each branch before its
             // URL is used.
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
            // Reached when ID, sezione or risposta is not an integer; the message matches the one
            // for a missing parameter and mentions only the questionario id.
            logger_.error(e);
            urlhelper_ = new UrlHelper(errorPage_);
            urlhelper_.appendParam("errMsg","Id del questionario sconosciuto");
            super.redirect(urlhelper_.getUrl(), request, response);
        }
    }

}
