/*
 * Updates rows of one configured table from HTTP request parameters. init reads the target pages,
 * the table, an optional datasource, a date pattern, the updatable columns and the key columns
 * from the action's XML element. perform reads the table's column types from result-set metadata
 * and builds an UPDATE whose SET clause holds only the columns present in the request and whose
 * WHERE clause matches every key column. It binds values by column type, writes CLOB columns in a
 * second pass, commits, and redirects to the success page. Any exception redirects to the error
 * page with the exception message as errMsg.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.jdbc.ClobWriter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SimpleUpdateAction extends Action
{
  static Logger logger_ = Logger.getLogger(SimpleUpdateAction.class.getName());
	
  private String redirectPage_ = "";
  private String errorPage_ = "";
  private String tableName_ = "";
  /**
   * Column names taken from the param children of update_params, in configuration order; this
   * order fixes both the SET clause order and the bind positions.
   */
  private String[] updateParams_;
  /**
   * Key column names from primary_keys, in configuration order; each becomes one "= ?" condition
   * in the WHERE clause, bound after all update columns.
   */
  private String[] primaryKeys_;
  private SimpleDateFormat dateFormat_ = null;
  /**
   * Stays null when the datasource param is absent, and is passed to getConnection unchanged.
   */
  private String datasourceName_ = null;
  public void init(Element e)
  {
 	setActionName(XMLConfigurator.getParam(e, "name"));
    redirectPage_=XMLConfigurator.getParam(e, "page");
    errorPage_=XMLConfigurator.getParam(e, "errpage");
    tableName_=XMLConfigurator.getParam(e, "tablename");
    
    datasourceName_ = XMLConfigurator.getParam(e, "datasource", null);

    String datePattern=XMLConfigurator.getParam(e, "date_format", "dd/MM/yyyy HH:mm:ss" );
	
    dateFormat_ = new SimpleDateFormat(datePattern);

    // Only the first update_params and primary_keys elements are read; if either is absent,
    // item(0) is null and the next lines throw NullPointerException, since init has no catch.
    Element updateParams = (Element) e.getElementsByTagName("update_params").item(0);
    Element primaryKeys = (Element) e.getElementsByTagName("primary_keys").item(0);

    NodeList params=updateParams.getElementsByTagName("param");
    NodeList keys = primaryKeys.getElementsByTagName("param");


    updateParams_=new String[params.getLength()];
    for (int paramIndex=0; paramIndex<params.getLength();paramIndex++)
    {
      Node  child=params.item(paramIndex);
      // Each name is the value of the param element's first child node, so a param element with no
      // text child throws here.
      updateParams_[paramIndex]=child.getFirstChild().getNodeValue();
    }
    logger_.debug("updateParams " + updateParams_.toString());

    primaryKeys_=new String[keys.getLength()];
    for (int keyIndex=0; keyIndex<keys.getLength();keyIndex++)
    {
      Node  child=keys.item(keyIndex);
      primaryKeys_[keyIndex]=child.getFirstChild().getNodeValue();
    }

  }

  public void perform(HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException
  {
    StringBuffer sqlString=new StringBuffer();
    Connection conn = null;
    try
    {
        //
        // Check fo Primary keys criteria
        //
        checkforNullParams(primaryKeys_,request);

        conn = this.getConnection(datasourceName_);
        // With auto-commit off, the UPDATE and the later CLOB writes become visible together at
        // the commit below; a failure before that point never reaches commit.
        conn.setAutoCommit(false);

        // Recupero il tipo di ogni campo da aggiornare
        Statement stat = conn.createStatement();
        // Only the metadata is used, and no rows are read: it maps each column name to its
        // java.sql.Types code, which later chooses between EMPTY_CLOB(), a date bind and a string
        // bind.
        ResultSet rs = stat.executeQuery("select * from " + tableName_);
        ResultSetMetaData metaData = rs.getMetaData();
        Hashtable columnsType = new Hashtable();
        for (int i = 1; i <= metaData.getColumnCount(); i++)
            columnsType.put(metaData.getColumnName(i), new Integer(metaData.getColumnType(i)));

        rs.close();
        stat.close();

        sqlString.append("update ");
        sqlString.append(tableName_);
        sqlString.append(" set ");

        Vector clobFieldNames = new Vector();

        // A configured column enters the SET clause only when the request carries that parameter,
        // even as an empty string, so absent fields keep their stored values.
        for (int param=0; param<updateParams_.length; param++)
        {
          if (request.getParameter(updateParams_[param]) != null)
          {
            sqlString.append(updateParams_[param]);
            sqlString.append(" = ");
            // The lookup uses the exact name the metadata reports; a configured name that differs,
            // for example in case, yields null, and the unboxing throws NullPointerException,
            // which ends in the error redirect.
            int currentType = ((Integer)columnsType.get(updateParams_[param])).intValue();
            if (currentType == Types.CLOB)
            {
                // CLOB columns get no placeholder, so they take no bind position below; their text
                // is written after the update.
                sqlString.append("EMPTY_CLOB(),");
                clobFieldNames.add(updateParams_[param]);
            }
            else
                sqlString.append("?,");
          }
        }
        // cancella l'ultima virgola
        sqlString.deleteCharAt(sqlString.length() - 1);

        sqlString.append(" where ");
        for (int keyIndex=0; keyIndex<primaryKeys_.length; keyIndex++)
        {
          sqlString.append(primaryKeys_[keyIndex]);
          sqlString.append(" = ? and ");
          logger_.debug(primaryKeys_[keyIndex]);
        }
        // Every key appends "col = ? and ", and the delete keeps the text up to the last '?',
        // cutting the trailing " and ". Example: NAME supplied, NOTES (CLOB) supplied, key ID
        // gives "update T set NAME = ?,NOTES = EMPTY_CLOB() where ID = ?".
        int lastField = sqlString.lastIndexOf("?");
        sqlString.delete(lastField + 1, sqlString.length());

        logger_.debug("Statement: " + sqlString.toString());
        ClobWriter ps = new ClobWriter(conn);
        ps.prepareStatement(sqlString.toString());

        String parameter = new String();
        // Bind positions start at 1 and advance only for columns that received a '?', in the same
        // order the placeholders were appended: update columns first, then keys.
        int position = 1;
        for (int param=0; param<updateParams_.length; param++)
        {

          parameter = request.getParameter(updateParams_[param]);

          if (parameter != null)
          {
            int currentType = ((Integer)columnsType.get(updateParams_[param])).intValue();

            switch (currentType)
            {
                case Types.CLOB:
                    break;

                case Types.DATE:
                case Types.TIMESTAMP:
                    if (!parameter.equals(""))
                    {
                        // The formatter is cloned for each parse because SimpleDateFormat keeps
                        // mutable parse state and dateFormat_ is shared by every call on this
                        // instance; text not matching the pattern throws ParseException, which
                        // leads to the error redirect.
                        Timestamp date = new java.sql.Timestamp(((SimpleDateFormat) dateFormat_.clone()).parse(parameter).getTime());
                        logger_.debug("Setting parameter " + position + " as date " + date);
                        ps.setField(position, date);
                    }
                    else
                    {
                        logger_.debug("Setting parameter " + position + " as null");
                        // An empty string sets the column to NULL; Types.DATE is passed for
                        // TIMESTAMP columns too.
                        ps.setNull(position, Types.DATE);
                    }
                    position++;
                    break;

                default:
                    logger_.debug("Setting parameter " + position + " as " + parameter);
                    // Every other type is bound as the raw request string.
                    ps.setField(position, parameter);
                    position++;
                    break;
            }
          }
        }
        // Key columns follow the same binding rules; a key parameter absent from the request is
        // skipped without advancing position.
        for (int keyIndex=0; keyIndex<primaryKeys_.length; keyIndex++)
        {

          parameter = request.getParameter(primaryKeys_[keyIndex]);

          if (parameter != null)
          {
            int currentType = ((Integer)columnsType.get(primaryKeys_[keyIndex])).intValue();

            switch (currentType)
            {
                case Types.CLOB:
                    break;

                case Types.DATE:
                case Types.TIMESTAMP:
                    if (!parameter.equals(""))
                    {
                        Timestamp date = new java.sql.Timestamp(((SimpleDateFormat) dateFormat_.clone()).parse(parameter).getTime());
                        logger_.debug("Setting parameter " + position + " as date " + date);
                        ps.setField(position, date);
                    }
                    else
                    {
                        logger_.debug("Setting parameter " + position + " as null");
                        ps.setNull(position, Types.DATE);
                    }
                    position++;
                    break;

                default:
                    logger_.debug("Setting parameter " + position + " as " + parameter);
                    ps.setField(position, parameter);
                    position++;
                    break;
            }
          }
        }

        ps.executeUpdate();
        ps.close();

        // Each CLOB column now holds the empty value set by the UPDATE; retrieveClob and
        // setLongText fill it with the request text for that field, and the writer is closed after
        // each field.
        for (Enumeration clobs = clobFieldNames.elements(); clobs.hasMoreElements();)
        {
            String fieldName = (String)clobs.nextElement();
            ps.retrieveClob(fieldName);
            ps.setLongText(fieldName, request.getParameter(fieldName));
            ps.close();
        }

        // The commit runs only after the UPDATE and all CLOB writes have succeeded.
        conn.commit();

        logger_.debug("La tabella " + tableName_ + " è stata aggiornata");

        UrlHelper urlhelper = new UrlHelper(redirectPage_);

        super.redirect(urlhelper.getUrl(),request,response);
    }
    catch (SQLException e)
    {
        logger_.error("",e);
        UrlHelper urlhelper = new UrlHelper(errorPage_);
        // errMsg carries the exception message, which is null for exceptions created without one.
        urlhelper.appendParam("errMsg",e.getMessage());
        super.redirect(urlhelper.getUrl(),request,response);
    }
    catch (Exception e)
    {
        logger_.error("",e);
        UrlHelper urlhelper = new UrlHelper(errorPage_);
        urlhelper.appendParam("errMsg",e.getMessage());
        super.redirect(urlhelper.getUrl(),request,response);
    }
    finally
    {
      // The finally block runs on success and on failure; a close error is only logged, so it
      // never replaces the redirect already sent.
      try {
          if (conn != null)
            conn.close();
      }
      catch(Exception e)
      {
        logger_.fatal("Cannot close connection",e);
      }
    }
  }
}
