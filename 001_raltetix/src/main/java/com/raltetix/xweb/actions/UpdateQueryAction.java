/*
 * Replaces the stored SQL text of the TB_CUSTOM_QUERY row matching QUERY_ID with the QUERY_TXT
 * request parameter. It then redirects to the configured page, or to the error page on failure.
 * init must run first to set the datasource and the two pages that perform reads.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class UpdateQueryAction extends Action
{

  private static final Logger logger_ =
      Logger.getLogger(UpdateQueryAction.class.getName());

  private String redirectPage_ = "";
  private String errorPage_ = "";

  /**
   * Stays null when the configuration has no datasource entry, and is passed as is to
   * getConnection.
   */
  private String datasourceName_ = null;

  /** 
   * Metodo che esegue l'update della query
   * 
   */
  public void perform(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
  {
    Connection conn = null;
    try
    {
      conn = getConnection(datasourceName_);

      String query_id = request.getParameter("QUERY_ID");

      String query_txt = request.getParameter("QUERY_TXT");

      // Both values are bound as parameters, so the query text is stored verbatim rather than
      // spliced into the statement.
      String update_string =
          "UPDATE TB_CUSTOM_QUERY SET QUERY_TXT = ? "
              + "WHERE QUERY_ID = ?";

      PreparedStatement stm = conn.prepareStatement(update_string);

      try
      {
        stm.setString(1, query_txt);
        // QUERY_ID is bound as a string, leaving conversion to the column type to the database.
        stm.setString(2, query_id);
        stm.executeUpdate();
      }
      catch (SQLException upe)
      {
        logger_.error("Errore nell'update TB_CUSTOM_QUERY", upe);
        super.redirect(errorPage_, request, response);
        // The inner finally still closes the statement before this return, and the outer finally
        // closes the connection.
        return;
      }
      finally
      {
        try
        {
          stm.close();
        }
        catch (SQLException cle)
        {
          logger_.warn("Errore nella chiusura dello statement", cle);
        }
      }

      super.redirect(redirectPage_, request, response);

    }
    catch (Exception e)
    {
      // Reached when getting the connection or preparing the statement fails, or when a redirect
      // throws; the redirect to the error page is itself guarded, so a second failure is only
      // logged.
      logger_.error("Errore nell'update della query", e);
      try
      {
        super.redirect(errorPage_, request, response);
      }
      catch (Exception re)
      {
        logger_.error("Errore nel redirect alla pagina di errore", re);
      }
    }
    finally
    {
      try
      {
        if (conn != null)
          conn.close();
      }
      catch (SQLException sqle)
      {
        sqle.getMessage();
      }
    }

  }

  /**
   * Inizializzazione specifica dell'azione: legge i parametri dall'xml
   * 
   */
  public void init(Element e)
  {
    try
    {
      super.setActionName(XMLConfigurator.getParam(e, "name"));
      // The success and error pages both default to the query detail page when the XML omits page
      // or errpage.
      this.redirectPage_ =
          XMLConfigurator.getParam(e, "page", "/xweb-res/query/query_detail.xwb");
      this.errorPage_ =
          XMLConfigurator
              .getParam(e, "errpage", "/xweb-res/query/query_detail.xwb");
      // nome della datasource letto dallo xml di configurazione
      datasourceName_ = XMLConfigurator.getParam(e, "datasource", null);
    }
    catch (Exception ex)
    {
      // An exception stops reading the remaining parameters, leaving each field with the value it
      // had at that point.
      logger_.fatal("Error creating the action table.", ex);
    }
  }

}
