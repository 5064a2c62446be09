/*
 * Moves one domanda to another position inside a sezione of a questionario by exchanging two slots
 * of that sezione's domande list, then saves the whole questionario in one transaction. init reads
 * the action name, the success and error pages and the datasource name from the configuration
 * element once. perform checks that ID, sezione, domanda and to are present, parses them as
 * integers, loads the questionario on a connection with auto-commit off, rewrites the two slots,
 * calls update and commits. Each handled outcome ends in a redirect: to the configured page on
 * success, or to the error page with an errMsg parameter when a parameter is missing or not
 * numeric, the questionario is not found, or the database work fails.
 */
package com.raltetix.xweb.questionario.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.questionario.Domanda;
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
 * Configured once through init and then driven by perform for each request, so the page fields set
 * in init decide where every handled request is sent.
 */
public class MoveDomandaAction extends Action {
    static String paramSezione="sezione"; 
    static String paramDomanda="domanda";
    static String paramTo="to"; 
    /**
     * Built from the three name fields above when the class loads, so the presence check in
     * perform and the getParameter calls read the same names; renaming a field's value changes
     * both together.
     */
    static String[] paramNames = {"ID",paramSezione,paramDomanda,paramTo};
      
    private Logger logger_ = Logger.getLogger(MoveDomandaAction.class);
    private String redirectPage_;
    private String errorPage_;
    private String datasourceName_;
    
    /**
     * Initializes this <tt>Action</tt> object from the specified <tt>Element</tt>.
     * @param e the element containing the internal representation
     */
    public void init(Element e) {
        // Any exception while reading the configuration is logged as fatal and swallowed, so the
        // fields assigned after the failing call stay null; if reading "name" throws,
        // redirectPage_, errorPage_ and datasourceName_ are all left unset.
        try {
            // Set the action's name
            setActionName(XMLConfigurator.getParam(e, "name"));
            // Each value is read from the element under the given key, with a built-in path or
            // name passed as the third argument.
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
        
        // These two locals carry the outcome of the database block down to the single redirect
        // decision below, so the inner catches only record a failure instead of redirecting
        // themselves.
        boolean errorFound=false;
        String errorMessage = "";
        try {
            // Throws NullParamException when a name in paramNames is not passed; that skips all
            // parsing and database work and goes straight to the outer catch.
            checkforNullParams(paramNames,request);
            // A value that is not a number throws NumberFormatException, which sends the
            // request to the error page.
            int id = Integer.parseInt(request.getParameter("ID"));
            // The object is created from the id and filled by load(conn) below; if load returns
            // false the inner block throws and the user sees "Questionario non trovato" on the
            // error page.
            Questionario questionario = new Questionario(id);
            int sezioneId = Integer.parseInt(request.getParameter(paramSezione));
            int domandaId = Integer.parseInt(request.getParameter(paramDomanda));
            // The destination position in the sezione's domande list; it is used directly as a
            // list index by the set calls below.
            int targetPosition = Integer.parseInt(request.getParameter(paramTo));
            try {
                Sezione sezione;
                Domanda domanda;
                Domanda target;
                // Auto-commit is turned off so the changes made by update take effect only at the
                // explicit commit; getConnection and setAutoCommit sit inside this try, so an
                // SQLException from either also produces the database error message.
                Connection conn = getConnection();
                conn.setAutoCommit(false);
                try {
                    if (!questionario.load(conn)) {
                        throw new Exception("Questionario non trovato");
                    }

                    // Both lookups run before either write, so target still holds the entry that
                    // first sat at position to after the first set overwrites that slot.
                    sezione = questionario.getSezioni(sezioneId);
                    domanda = sezione.getDomande(domandaId);
                    target = sezione.getDomande(targetPosition);
                    // The two set calls exchange entries rather than shift them: with domande [A,
                    // B, C, D], domanda=1 and to=3, and getDomande(1) and getDomande(3) returning
                    // B and D, the list becomes [A, D, C, B] and C keeps its place.
                    sezione.getDomande().set(targetPosition, domanda);
                    sezione.getDomande().set(domandaId, target);

                    // update writes the reordered questionario through the same connection, so its
                    // statements belong to the transaction that commit ends.
                    questionario.update(conn);
                    conn.commit();
                    } finally {
                        // Runs on success and failure alike: after a commit the rollback has
                        // nothing pending, while on any exception before commit it discards the
                        // partial work; close is in its own finally so the connection is released
                        // even if rollback throws.
                        try {
                            conn.rollback();
                        } finally {
                            conn.close();
                        }
                    }
                 } catch (SQLException e) {
                     // SQLException must be caught before the general Exception clause, which
                     // would otherwise make this clause unreachable and fail to compile; it gets a
                     // fixed database message, while other failures pass their own message on as
                     // errMsg.
                     logger_.error(e);
                     errorMessage = "Errore durante l'aggiornamento del database";
                     errorFound=true;
                 } catch (Exception exc) {
                     logger_.error(exc);
                     errorMessage = exc.getMessage();
                     errorFound=true;
                 }
             // urlhelper_ is an inherited field; each branch builds a new UrlHelper into it before
             // reading the URL, so the redirect target comes only from this request.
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
            // A non-numeric ID, sezione, domanda or to all arrive here and get the same message as
            // a missing parameter, even though that message names only the questionario id.
            logger_.error(e);
            urlhelper_ = new UrlHelper(errorPage_);
            urlhelper_.appendParam("errMsg","Id del questionario sconosciuto");
            super.redirect(urlhelper_.getUrl(), request, response);
        }
    }

}
