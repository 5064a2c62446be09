/*
 * Loads the questionnaire named by the ID parameter and passes it straight to update inside a
 * manual transaction, then commits. init reads the redirect pages and a datasource name from the
 * configuration element. On success the client goes to the configured page; otherwise it goes to
 * the error page with an errMsg parameter.
 */
package com.raltetix.xweb.questionario.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.questionario.Questionario;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ChangeSezionePositionAction extends Action {

    private Logger logger_ = Logger.getLogger(ChangeSezionePositionAction.class);
    /**
     * Only ID is checked for null before parsing.
     */
    static String paramNames[] = {"ID"};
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
            // Literal defaults apply when the configuration lacks an entry; any exception is only
            // logged.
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
       boolean errorFound=false;
       String errorMessage="";
       SimpleDateFormat sdfInput = new SimpleDateFormat("dd/MM/yyyy HH:mm");
       try
       {
           checkforNullParams(paramNames,request);
           // Parsed before the inner try, so a non-numeric ID reaches the outer
           // NumberFormatException handler with the unknown-id message.
           int id = Integer.parseInt(request.getParameter("ID"));
           Questionario questionario = new Questionario(id);
           try
           {
               Connection conn = getConnection();
               // Auto-commit is disabled so update's writes stay pending until the explicit
               // commit.
               conn.setAutoCommit(false);
               try
               {
                   // A missing questionnaire raises a plain Exception; its message becomes errMsg
                   // through the generic catch.
                   if(!questionario.load(conn)){
                       throw new Exception("Questionario non trovato");
                   }
                   // No changes are made to the loaded object before this call; update receives it
                   // exactly as load populated it.
                   questionario.update(conn);
                   conn.commit();
               }
               finally
               {
                   try
                   {
                       // Runs after both success and failure: a no-op after commit, and a discard
                       // of uncommitted work after an exception. The inner finally still closes
                       // the connection if rollback throws.
                       conn.rollback();
                   }
                   finally
                   {
                       conn.close();
                   }
               }
           }
           catch (SQLException e) {
               // SQLException takes precedence over the generic catch and is given a fixed
               // message.
               logger_.error(e);
               errorMessage = "Errore durante l'aggiornamento del database";
               errorFound = true;
           }catch(Exception exc){
               logger_.error(exc);
               errorMessage = exc.getMessage();
               errorFound = true;
           }
          // The redirect target is chosen only after the connection has been closed.
          if (errorFound) {
            urlhelper_ = new UrlHelper(errorPage_);
            urlhelper_.appendParam("errMsg", errorMessage);
            super.redirect(urlhelper_.getUrl(), request, response);
          } else {
            urlhelper_ = new UrlHelper(redirectPage_);
            super.redirect(urlhelper_.getUrl(), request, response);
          }
      }catch(NullParamException e){
          logger_.error(e);
          urlhelper_ = new UrlHelper(errorPage_);
          urlhelper_.appendParam("errMsg", "Id del questionario sconosciuto");
          super.redirect(urlhelper_.getUrl(), request, response);
      }catch(NumberFormatException e){
          logger_.error(e);
          urlhelper_ = new UrlHelper(errorPage_);
          urlhelper_.appendParam("errMsg", "Id del questionario sconosciuto");
          super.redirect(urlhelper_.getUrl(), request, response);
      }
    }
}
