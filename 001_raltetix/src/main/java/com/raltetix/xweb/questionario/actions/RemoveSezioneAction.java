/*
 * Deletes one sezione from a questionario and saves the questionario in one transaction. init
 * reads the action name, success page, error page and datasource name from the configuration
 * element. perform requires ID and sezione, parses both as integers, loads the questionario on a
 * connection with auto-commit off, looks up the sezione, removes it from the questionario, calls
 * update and commits. Each handled outcome ends in a redirect to the success page or, with an
 * errMsg parameter, to the error page for a missing or non-numeric parameter, an unknown
 * questionario or a database failure.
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
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * init must be called before perform, which redirects to the pages init stores.
 */
public class RemoveSezioneAction extends Action {
    /**
     * The same two names are written again as literals in perform's getParameter calls, so both
     * places need changing together.
     */
    static String[] paramNames = {"ID","sezione"};
      
    private Logger logger_ = Logger.getLogger(RemoveSezioneAction.class);
    private String redirectPage_;
    private String errorPage_;
    private String datasourceName_;
    
    /**
     * Initializes this <tt>Action</tt> object from the specified <tt>Element</tt>.
     * @param e the element containing the internal representation
     */
    public void init(Element e) {
        // A failure reading any setting is logged as fatal and not rethrown; every field assigned
        // after the failing call keeps its null value.
        try {
            // Set the action's name
            setActionName(XMLConfigurator.getParam(e, "name"));
            // Each setting is read from the element by key, with a built-in value as the third
            // argument.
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
        
        // These locals carry a failure from the database block to the single redirect decision
        // that follows it.
        boolean errorFound=false;
        String errorMessage = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        try {
            // If ID or sezione was not passed, NullParamException skips parsing and database
            // access and goes to the outer catch.
            checkforNullParams(paramNames,request);
            // A non-numeric value throws NumberFormatException, which leads to the error page.
            int id = Integer.parseInt(request.getParameter("ID"));
            int sezioneId = Integer.parseInt(request.getParameter("sezione"));
            // Filled by load(conn) below; when load returns false, "Questionario non trovato" is
            // shown on the error page.
            Questionario questionario = new Questionario(id);
            try {
                Sezione sezione;
                Connection conn = getConnection();
                // Auto-commit is off, so the removal saved by update lasts only if commit runs; an
                // SQLException from getConnection or setAutoCommit is handled by the database
                // clause below.
                conn.setAutoCommit(false);
                try {
                    if (!questionario.load(conn)) {
                        throw new Exception("Questionario non trovato");
                    }
                    // The sezione is first looked up by its id and the returned object is then
                    // handed to removeSezioni, so the lookup decides what is deleted.
                    sezione = questionario.getSezioni(sezioneId);
                    questionario.removeSezioni(sezione);
                    // update saves the questionario without that sezione on the same connection,
                    // before the commit.
                    questionario.update(conn);
                    conn.commit();
                    } finally {
                        try {
                            // Runs after commit and after failure alike: following a commit the
                            // rollback finds nothing pending, following an exception it undoes
                            // partial writes; the connection is closed in the inner finally even
                            // if rollback throws.
                            conn.rollback();
                        } finally {
                            conn.close();
                        }
                     }
                 } catch (SQLException e) {
                     // Has to come before catch (Exception), since the wider clause first would
                     // make this one unreachable and the class would not compile; database errors
                     // get a fixed message, anything else its own.
                     logger_.error(e);
                     errorMessage = "Errore durante l'aggiornamento del database";
                     errorFound=true;
                 } catch (Exception exc) {
                     logger_.error(exc);
                     errorMessage = exc.getMessage();
                     errorFound=true;
                 }
             // urlhelper_ is inherited; each branch puts a new UrlHelper into it before
             // redirecting.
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
            // A non-numeric ID or sezione gets the same text as a missing parameter, which speaks
            // only of the questionario id.
            logger_.error(e);
            urlhelper_ = new UrlHelper(errorPage_);
            urlhelper_.appendParam("errMsg","Id del questionario sconosciuto");
            super.redirect(urlhelper_.getUrl(), request, response);
        }
    }

}
