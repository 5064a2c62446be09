/*
 * Updates a stored questionnaire from an HTTP form and then redirects. init reads the target pages
 * and the datasource name from the action's XML configuration. perform checks the required
 * parameters and loads the questionnaire by ID inside a manual transaction. It then overwrites the
 * title and dates, and walks every request parameter whose dotted name addresses a section,
 * question or answer, setting that property before saving and committing. Each outcome ends in a
 * redirect: the configured page on success, or the error page with an errMsg parameter otherwise.
 */
package com.raltetix.xweb.questionario.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.questionario.Domanda;
import com.raltetix.xweb.questionario.Questionario;
import com.raltetix.xweb.questionario.Risposta;
import com.raltetix.xweb.questionario.Sezione;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class UpdateQuestionarioAction extends Action {
    /**
     * Parameters checkforNullParams requires before any work is done; inside perform a local
     * enumeration later shadows this name.
     */
    static String paramNames[] = {"ID", "TITLE", "PUBLISH_DATE", "EXPIRATION_DATE"};
    private Logger logger_ = Logger.getLogger(UpdateQuestionarioAction.class);
    private String redirectPage_;
    private String errorPage_;
    private String datasourceName_;

    public UpdateQuestionarioAction() {
    }

    /**
     * Reads name, page, errpage and datasource from the configuration element, with built-in
     * defaults for the last three. A failure is only logged, so the fields after the failing read
     * keep their previous values, which are null on a new instance.
     */
    public void init(Element e) {
        try {
            setActionName(XMLConfigurator.getParam(e, "name"));
            redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/news/newsdetail.xwb");
            errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/news/addnews.xwb");
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", "xwebConfig");
        } catch (Exception ex) {
            logger_.fatal("Error creating the action table.", ex);
        }
    }

    public void perform(HttpServletRequest request,
                        HttpServletResponse response) throws IOException, ServletException {

        boolean errorFound = false;
        String errorMessage = "";

        try {
            // Controlla i parametri obbligatori.
            checkforNullParams(paramNames, request);
            // Parsed outside the inner try, so a non-numeric ID reaches the NumberFormatException
            // handler at the end rather than the generic handler.
            int id = Integer.parseInt(request.getParameter("ID"));
            Questionario questionario = new Questionario(id);
            try {
                // Apre la connessione al database
                Connection conn = getConnection();
                // Autocommit is off so the questionnaire and all its section, question and answer
                // changes are saved together by the single commit below.
                conn.setAutoCommit(false);
                try {
                    // A missing questionnaire becomes an exception whose message, "Questionario
                    // non trovato", is sent to the error page as errMsg.
                    if (!questionario.load(conn))
                        throw new Exception("Questionario non trovato");
                    String title = request.getParameter("TITLE");
                    questionario.setTitle(title);
                    String publishDate = request.getParameter("PUBLISH_DATE");
                    String expDate = request.getParameter("EXPIRATION_DATE");
                    // Both dates must match day/month/year hour:minute on a 24-hour clock; a
                    // ParseException goes to the generic handler and its message becomes errMsg.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    questionario.setPublishDate(new Timestamp(sdf.parse(publishDate).getTime()));
                    questionario.setExpirationDate(new Timestamp(sdf.parse(expDate).getTime()));
                    Enumeration paramNames = request.getParameterNames();
                    while (paramNames.hasMoreElements()) {
                        String paramName = (String) paramNames.nextElement();
                        // Names are split on dots, and countTokens counts what is left after the
                        // prefix. For "sezione.3.titolo" the prefix is sezione and two tokens
                        // remain, giving section 3 and property titolo. Names with other prefixes
                        // or token counts, such as TITLE and ID, are skipped.
                        StringTokenizer tokenizer = new StringTokenizer(paramName, ".");
                        String prefix = tokenizer.nextToken();
                        if (prefix.equals("sezione") && tokenizer.countTokens() == 2) {
                            // Parametro relativo alla sezione.
                            int idSezione = Integer.parseInt(tokenizer.nextToken());
                            String propName = tokenizer.nextToken();
                            Sezione sezione = questionario.getSezioni(idSezione);
                            if (propName.equals("titolo")) {
                                sezione.setTitolo(request.getParameter(paramName));
                            } else if (propName.equals("stile")) {
                                sezione.setStile(request.getParameter(paramName));
                            } else if (propName.equals("rispostaMultipla")) {
                                // Compared ignoring case, so "TRUE" enables multiple answers,
                                // whereas conNote below uses a case-sensitive match.
                                sezione.setRispostaMultipla(request.getParameter(paramName).equalsIgnoreCase("true"));
                            }
                        } else if (prefix.equals("domanda") && tokenizer.countTokens() == 3) {
                            // Parametro relativo alla domanda
                            int idSezione = Integer.parseInt(tokenizer.nextToken());
                            Sezione sezione = questionario.getSezioni(idSezione);
                            int idDomanda = Integer.parseInt(tokenizer.nextToken());
                            Domanda domanda = sezione.getDomande(idDomanda);
                            String propName = tokenizer.nextToken();
                            if (propName.equals("testo")) {
                                domanda.setTesto(request.getParameter(paramName));
                            } else if (propName.equals("testoNote")) {
                                domanda.setTestoNote(request.getParameter(paramName));
                            } else if (propName.equals("conNote")) {
                                domanda.setConNote(request.getParameter(paramName).equals("true"));
                            } else if (propName.equals("infoLink")) {
                                domanda.setInfoLink(request.getParameter(paramName));
                            }
                        } else if (prefix.equals("risposta") && tokenizer.countTokens() == 3) {
                            // Parametro relativo alla risposta.
                            int idSezione = Integer.parseInt(tokenizer.nextToken());
                            Sezione sezione = questionario.getSezioni(idSezione);
                            int idRisposta = Integer.parseInt(tokenizer.nextToken());
                            Risposta risposta = sezione.getRisposte(idRisposta);
                            String propName = tokenizer.nextToken();
                            if (propName.equals("testo")) {
                                risposta.setTesto(request.getParameter(paramName));
                            } else if (propName.equals("iconUrl")) {
                                risposta.setIconUrl(request.getParameter(paramName));
                            }
                        }
                    }
                    // Nothing is written to the database until every parameter has been applied to
                    // the loaded objects.
                    questionario.update(conn);
                    conn.commit();

                } finally {
                    try {
                        // After a successful commit the transaction has already ended, so this
                        // rollback discards nothing. After any failure it discards partial writes.
                        // The nested finally closes the connection even if the rollback itself
                        // throws.
                        conn.rollback();
                    } finally {
                        conn.close();
                    }
                }
            } catch (SQLException e) {
                logger_.error("Errore durante l'aggiornamento del database", e);
                errorMessage = "Errore durante l'aggiornamento del database";
                errorFound = true;
            } catch (Exception exc) {
                logger_.error("Errore durante l'aggiornamento del database", exc);
                errorMessage = exc.getMessage();
                errorFound = true;
            }

            // Redirezione:
            if (errorFound) {
                UrlHelper urlhelper = new UrlHelper(errorPage_);
                urlhelper.appendParam("errMsg", errorMessage);
                // Sent even on the error path, so the error page receives it alongside errMsg.
                urlhelper.appendParam("WF_CONTENT_ID", questionario.getWfContentId());
                super.redirect(urlhelper.getUrl(), request, response);
            } else {
                UrlHelper urlhelper = new UrlHelper(redirectPage_);
                urlhelper.appendParam("WF_CONTENT_ID", questionario.getWfContentId());
                super.redirect(urlhelper.getUrl(), request, response);
            }
        } catch (NullParamException e) {
            logger_.error("Parametri mancanti", e);
            UrlHelper urlhelper = new UrlHelper(errorPage_);
            urlhelper.appendParam("errMsg", "Id del questionario sconosciuto");
            super.redirect(urlhelper.getUrl(), request, response);
        } catch (NumberFormatException e) {
            logger_.error(e);
            UrlHelper urlhelper = new UrlHelper(errorPage_);
            urlhelper.appendParam("errMsg", "Id del questionario sconosciuto");
            super.redirect(urlhelper.getUrl(), request, response);
        }
    }

}
