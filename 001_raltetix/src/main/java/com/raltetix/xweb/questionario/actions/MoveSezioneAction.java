/*
 * Moves a sezione of a questionario to another position by exchanging two slots of the
 * questionario's sezioni list, and saves the result in one transaction. init reads the action
 * name, success page, error page and datasource name from the configuration element. perform
 * requires ID, sezione and to, parses them as integers, loads the questionario on a connection
 * with auto-commit off, rewrites the two slots, calls update and commits. Each handled outcome
 * ends in a redirect to the success page or, with an errMsg parameter, to the error page when a
 * parameter is missing or not numeric, the questionario is missing, or the database work fails.
 */
package com.raltetix.xweb.questionario.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.questionario.Questionario;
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
 * Sposta una sezione in una nuova posizione
 * 
 */
public class MoveSezioneAction extends Action {
    static String paramSezione="sezione"; 
    static String paramTo="to"; 
    /**
     * Built from paramSezione and paramTo when the class loads, so checkforNullParams and the
     * getParameter calls in perform stay on the same names.
     */
    static String[] paramNames = {"ID",paramSezione,paramTo};
      
    private Logger logger_ = Logger.getLogger(MoveSezioneAction.class);
    private String redirectPage_;
    private String errorPage_;
    private String datasourceName_;
    
    /**
     * Initializes this <tt>Action</tt> object from the specified <tt>Element</tt>.
     * @param e the element containing the internal representation
     */
    public void init(Element e) {
        // Any exception here is logged as fatal and swallowed; settings read after the failing
        // call remain null, so a failure on "name" leaves both pages and the datasource name
        // unset.
        try {
            // Set the action's name
            setActionName(XMLConfigurator.getParam(e, "name"));
            // Each setting is read from the element under its key, with a built-in value supplied
            // as the third argument.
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
        
        // These locals record a failure from the database block; only the redirect decision after
        // that block acts on them.
        boolean errorFound=false;
        String errorMessage = "";
        try {
            // A missing ID, sezione or to raises NullParamException here, which skips parsing and
            // database work and reaches the outer catch.
            checkforNullParams(paramNames,request);
            
            int id = Integer.parseInt(request.getParameter("ID"));
            // Created from the id and filled by load(conn) below; if load returns false the
            // resulting exception puts "Questionario non trovato" into errMsg.
            Questionario questionario = new Questionario(id);
            int sezioneId = Integer.parseInt(request.getParameter(paramSezione));
            // Text that is not a number throws NumberFormatException here, which sends the
            // request to the error page.
            int targetPosition = Integer.parseInt(request.getParameter(paramTo));
            
            try {
                
                Sezione sezione;
                Sezione target;
                
                // Auto-commit is disabled so update's changes become permanent only through the
                // commit below; getConnection and setAutoCommit are inside this try, so their
                // SQLException also leads to the database error message.
                Connection conn = getConnection();
                conn.setAutoCommit(false);
                try {
                    if (!questionario.load(conn)) {
                        throw new Exception("Questionario non trovato");
                    }

                    // Both sezioni are fetched before the list is touched, so target keeps the
                    // sezione originally at position to after the first set overwrites it; with
                    // sezioni [S0, S1, S2], sezione=0 and to=2, and the lookups returning S0 and
                    // S2, the list becomes [S2, S1, S0].
                    sezione = questionario.getSezioni(sezioneId);
                    target = questionario.getSezioni(targetPosition);
                    
                    // Sposto la sezione
                    questionario.getSezioni().set(targetPosition, sezione);
                    // Sposto la sezione di destinazione
                    questionario.getSezioni().set(sezioneId, target);
                    
                    // update saves the reordered questionario through the same connection, so its
                    // writes join the transaction closed by commit.
                    questionario.update(conn);
                    conn.commit();
                    } finally {
                        // Runs after success and failure: following a commit the rollback has
                        // nothing left to undo, and after an exception it drops the partial
                        // changes; the inner finally closes the connection even when rollback
                        // throws.
                        try {
                            conn.rollback();
                        } finally {
                            conn.close();
                        }
                    }
                 } catch (SQLException e) {
                     // Must precede catch (Exception), which would otherwise make this clause
                     // unreachable and stop compilation; database errors get a fixed message and
                     // any other failure forwards its own message.
                     logger_.error(e);
                     errorMessage = "Errore durante l'aggiornamento del database";
                     errorFound=true;
                 } catch (Exception exc) {
                     logger_.error(exc);
                     errorMessage = exc.getMessage();
                     errorFound=true;
                 }
             // urlhelper_ is an inherited field; both branches assign a new UrlHelper to it before
             // reading the URL.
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
            // A non-numeric ID, sezione or to gives the same user message as a missing parameter,
            // although the text mentions only the questionario id.
            logger_.error(e);
            urlhelper_ = new UrlHelper(errorPage_);
            urlhelper_.appendParam("errMsg","Id del questionario sconosciuto");
            super.redirect(urlhelper_.getUrl(), request, response);
        }
    }

}
