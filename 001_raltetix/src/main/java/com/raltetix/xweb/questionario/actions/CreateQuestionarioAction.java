/*
 * Creates a new questionnaire from a title and a publication window. perform parses the two dates
 * in the form day/month/year hour:minute, sets the title and calls insertWFEntity with the
 * invoking user's id and the configured module id inside a manual transaction. On success it
 * redirects to the configured page with the new ID and WF_CONTENT_ID. On failure it sends the
 * user's input back to the error page so the form can be filled in again.
 */
package com.raltetix.xweb.questionario.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.questionario.Questionario;
import com.raltetix.xweb.users.LoggedUser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CreateQuestionarioAction extends Action {

    /**
     * All three must be present; otherwise checkforNullParams raises NullParamException and the
     * user sees the parameter-check message.
     */
    static String paramNames [] = {"TITLE", "PUBLISH_DATE", "EXPIRATION_DATE"};
    private Logger logger_ = Logger.getLogger(CreateQuestionarioAction.class);
    private String redirectPage_;
    private String errorPage_;
    private String datasourceName_;
    private String moduleId_;

    /*
     *(non Javadoc)
     * @see com.raltetix.xweb.actions.Action#init(org.w3c.dom.Element)
     */
    public void init(Element e) {
        try {
            setActionName(XMLConfigurator.getParam(e, "name"));
            // Literal defaults are used for absent entries; failures are logged as fatal and
            // swallowed, so any field not yet set stays null.
            redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/news/newsdetail.xwb");
            errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/news/addnews.xwb");
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", "xwebConfig");
            // The module id passed to insertWFEntity; if the configuration gives none, the literal
            // QUESTIONAR is used.
            moduleId_ = XMLConfigurator.getParam(e,"moduleId","QUESTIONAR");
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
       java.text.SimpleDateFormat sdfInput =
          new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm");
       // Created outside the try so that the success branch below can read the id and workflow
       // content id set by insertWFEntity.
       Questionario questionario = new Questionario();
       try
       {
          checkforNullParams(paramNames,request);
          LoggedUser loggedUser = (LoggedUser)getInvokingUser();
          String strPublishDate = request.getParameter("PUBLISH_DATE");
          String strExpirationDate = request.getParameter("EXPIRATION_DATE");
          String title = request.getParameter("TITLE");

          Timestamp now = new Timestamp(System.currentTimeMillis());
          // Both dates are parsed before a connection is opened, so a bad format raises
          // ParseException without touching the database.
          Timestamp publishDate =  new   Timestamp(sdfInput.parse(strPublishDate).getTime());
          Timestamp expirationDate =  new   Timestamp(sdfInput.parse(strExpirationDate).getTime());
          Connection conn = getConnection();
          // With auto-commit off, insertWFEntity's writes become permanent only at the commit.
          conn.setAutoCommit(false);
          try
          {
              questionario.setTitle(title);
              questionario.insertWFEntity(loggedUser.getId(),conn,publishDate, expirationDate, moduleId_);
              conn.commit();
          }
          finally
          {
              try
              {
                  // Always runs: after a commit there is nothing left to undo, and after an
                  // exception it discards the partial insert. The inner finally still closes the
                  // connection.
                  conn.rollback();
              }
              finally
              {
                  conn.close();
              }
          }
       }catch (SQLException e) {
           logger_.error(e);
           errorMessage = "Errore durante l'aggiornamento del database";
           errorFound = true;
        }catch (NullParamException e){
            logger_.error(e);
            errorMessage = "Errore nel controllo dei parametri";
            errorFound = true;
        } catch (java.text.ParseException e) {
           logger_.error(e);
           errorMessage = "Errore nel formato della data";
           errorFound = true;
        }catch(Exception e){
           logger_.error(e);
           errorMessage = "Si è verificato un errore interno";
           errorFound = true;
        }
        if (errorFound) {
          UrlHelper urlhelper = new UrlHelper(errorPage_);
          urlhelper.appendParam("errMsg", errorMessage);
          urlhelper.appendParam("TITLE", request.getParameter("TITLE"));
          // The dates are echoed under WF_-prefixed names, unlike the input names, so the error
          // page can prefill its form.
          urlhelper.appendParam("WF_PUBLISH_DATE", request.getParameter("PUBLISH_DATE"));
          urlhelper.appendParam("WF_EXPIRATION_DATE", request.getParameter("EXPIRATION_DATE"));
          super.redirect(urlhelper.getUrl(), request, response);
        } else {
          UrlHelper urlhelper = new UrlHelper(redirectPage_);
          // These values are read from the questionnaire after insertWFEntity has stored them.
          urlhelper.appendParam("ID",questionario.getId());
          urlhelper.appendParam("WF_CONTENT_ID",questionario.getWfContentId());
          super.redirect(urlhelper.getUrl(), request, response);
        }
    }
}
