/*
 * Deletes every questionnaire whose id appears among the values of one configurable, multi-valued
 * request parameter, all in a single transaction. Ids with no matching questionnaire are skipped.
 * When the parameter is absent, the action just redirects to the success page.
 */
package com.raltetix.xweb.questionario.actions;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.questionario.Questionario;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DeleteQuestionariAction extends Action {

  private Logger logger_ = Logger.getLogger(DeleteQuestionariAction.class);
  private String redirectPage_;
  private String errorPage_;
  private String datasourceName_;
  /**
   * The name of the request parameter that carries the ids; it defaults to questionaricheck.
   */
  private String paramName_;
  /**
   * init
   *
   * @param e Element
   *
   */
  public void init(Element e) {
    try {
      setActionName(XMLConfigurator.getParam(e, "name"));
      redirectPage_ =
          XMLConfigurator.getParam(e, "page", "/xweb-res/news/newsdetail.xwb");
      errorPage_ =
          XMLConfigurator.getParam(e, "errpage", "/xweb-res/news/addnews.xwb");
      datasourceName_ = XMLConfigurator.getParam(e, "datasource", "xwebConfig");
      paramName_ = XMLConfigurator.getParam(e,"paramName","questionaricheck");
    }catch (Exception ex) {
      logger_.fatal("Error creating the action table.", ex);
    }
  }

  /**
   * perform
   *
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   *
   * @throws IOException
   * @throws ServletException
   *
   */
  public void perform(HttpServletRequest request, HttpServletResponse response) throws
      IOException, ServletException {
    // A null result means the parameter was not sent at all, for example when nothing was
    // selected.
    String ids[]= request.getParameterValues(paramName_);
    if(ids!=null){
      try {
          Connection conn= getConnection(datasourceName_);
          // All deletions share one transaction, so they are committed together after the loop.
          conn.setAutoCommit(false);
          try{
            for(int i=0; i< ids.length; i++){
              // A non-numeric id such as x in {4, x} aborts the loop before the commit. The
              // finally block's rollback then discards the pending deletion of 4, and the user is
              // sent to the error page.
              int id = Integer.parseInt(ids[i]);
              Questionario q = new Questionario(id);
              // Only ids that load are deleted, so a missing id is passed over without an error.
              if(q.load(conn)){
                  q.delete(conn);
              }
            }
            conn.commit();
            // The redirect is issued after the commit and before the connection is closed.
            super.redirect(redirectPage_, request, response);
          }finally {
              try{
                  // After a commit this has nothing to discard; when an exception skipped the
                  // commit, it undoes that transaction's pending deletions. The inner finally
                  // still closes the connection.
                  conn.rollback();
              }finally {
                  conn.close();
              }
          }
      }catch (SQLException exc) {
          logger_.error(exc);
          super.redirect(errorPage_, request, response);
      }catch (NumberFormatException exc) {
          logger_.error(exc);
          super.redirect(errorPage_, request, response);
      }catch (NamingException exc) {
          logger_.error(exc);
          super.redirect(errorPage_, request, response);
      }
    } else {
      super.redirect(redirectPage_, request, response);
    }
  }
}
