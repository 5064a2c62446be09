/*
 * Inserts one row into a configured table from request parameters, then redirects. init reads the
 * action name, the pages, the table, the datasource, the date format and the ordered list of
 * parameter names, and must run before perform. perform turns off auto-commit, reads column types
 * from the table's metadata, and rejects requests that leave a non-nullable column empty. It then
 * builds an insert with one placeholder per parameter present in the request, binds the values,
 * writes any CLOB text after the insert, and commits. Any exception rolls back and redirects to
 * errpage with errMsg.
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

public class SimpleInsertAction extends Action
{
    static Logger logger_ = Logger.getLogger(SimpleInsertAction.class.getName());
    private String redirectPage_ = "";
    private String errorPage_ = "";
    private String tableName_ = "";
    /**
     * Column names from the <param> elements; their order sets both the insert's column order and
     * the bind order.
     */
    private String[] params_;
    /**
     * One instance is shared by all requests; perform parses with a clone of it, because
     * SimpleDateFormat keeps mutable state while parsing.
     */
    private SimpleDateFormat dateFormat_ = null;
    private String datasourceName_ = null;

    /**
     * The parameters for the Action are:
     *  <ul>
     *      <li>tablename & datasource - The target table of the database and the alias of the data source to use</li>
     *      <li>page & errpage - The pages to forward in case of correct execution or in case of some exception</li>
     *      <li>params - List of <param></param> elements which must be filled by the fields in the target database
     *                    table and their values must be in the request</li>
     *  </ul>
     * @param e The <action></action> element
     */
    public void init(Element e)
    {
        this.setActionName(XMLConfigurator.getParam(e, "name"));
        redirectPage_ = XMLConfigurator.getParam(e, "page");
        errorPage_ = XMLConfigurator.getParam(e, "errpage");
        tableName_ = XMLConfigurator.getParam(e, "tablename");
        // null when the datasource element is absent, and passed to getConnection as is.
        datasourceName_ = XMLConfigurator.getParam(e, "datasource", null);
        
        String datePattern = XMLConfigurator.getParam(e, "date_format", "dd/MM/yyyy HH:mm:ss");
        dateFormat_ = new SimpleDateFormat(datePattern);

        // Only the first <params> element is read; each <param>'s first child text node is taken
        // as a column name.
        Element paramsEl = (Element) e.getElementsByTagName("params").item(0);
        NodeList params = paramsEl.getElementsByTagName("param");
        params_ = new String[params.getLength()];
        
        for(int x = 0; x < params.getLength(); x++)
        {
            Node child = params.item(x);
            params_[x] = child.getFirstChild().getNodeValue();
        }

        logger_.debug("params "+params_.toString());
    }
    
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ResultSet rs =null;
        ResultSetMetaData metaData;
        Statement stat;
        StringBuffer sqlString = new StringBuffer();
        Connection conn = null;
        String columnName, paramValue;
        int currentType;

        try
        {
            conn = this.getConnection(datasourceName_);
            // With auto-commit off, the insert and the later CLOB writes are committed together at
            // conn.commit() or undone together by rollback.
            conn.setAutoCommit(false);

            stat = conn.createStatement();
            // Run only to get the metadata; no rows are read.
            rs = stat.executeQuery("select * from "+tableName_);
            metaData = rs.getMetaData();

            Hashtable columnsType = new Hashtable();
            Vector clobFieldNames = new Vector();

            // Column types are keyed by the name the driver reports, so the later lookups by
            // parameter name must match it exactly. Every non-nullable column of the table is
            // checked, not only the listed params. A missing or empty value throws, which leads to
            // rollback and the error page.
            for (int i=1; i<= metaData.getColumnCount(); i++)
            {
                columnName = metaData.getColumnName(i);
                columnsType.put(columnName, new Integer(metaData.getColumnType(i)));
                
                if( metaData.isNullable(i) == ResultSetMetaData.columnNoNulls &&
				(request.getParameter(columnName) == null || request.getParameter(columnName).equals("")))
                	throw new Exception("Il valore di " + columnName + " non può essere nullo");
            }

            rs.close();
            stat.close();

            sqlString.append("insert into ");
            sqlString.append(tableName_);
            sqlString.append(" ( ");
            // A parameter is included when its request value is non-null, so an empty string still
            // adds the column.
            for (int x = 0; x < params_.length; x++)
            {
                if ( request.getParameter(params_[x]) != null )
                {
                    sqlString.append( params_[x]);
                    sqlString.append( ", ");
                }
            }
            // Drops the comma of the trailing ", " and keeps the space. For example, "insert into
            // T ( A, B, " becomes "insert into T ( A, B ".
            sqlString.deleteCharAt( sqlString.length() -2);
            sqlString.append(") values (");

            // This uses the same non-null test as the column loop, so the value list lines up with
            // the column list one to one.
            for (int i = 0; i < params_.length; i++)
            {
                paramValue = request.getParameter(params_[i]);
                // The type is looked up for every listed param, present in the request or not.
                currentType = ((Integer)columnsType.get(params_[i])).intValue();
                if( paramValue != null)
                {
                    logger_.debug("parametri per la insert : "+params_[i]+"= '"+paramValue+"'");

                    switch (currentType)
                    {
                        case Types.CLOB:
                        {
                            // CLOB columns get EMPTY_CLOB() in the SQL instead of a placeholder;
                            // their text is written after the insert.
                            sqlString.append("EMPTY_CLOB(), ");
                            clobFieldNames.add( params_[i]);
                            break;
                        }
                        default:
                        {
                            sqlString.append("?, ");
                        }
                    }
                }
                else
                    logger_.debug("Il parametro "+params_[i]+" non è valorizzato e sarà ignorato");
            }
            sqlString.deleteCharAt(sqlString.length() -2);
            sqlString.append(")");
            logger_.debug("Statement: "+sqlString.toString());

            // position counts only "?" placeholders, and CLOB columns do not advance it. With A
            // (VARCHAR), B (CLOB) and C (DATE) all present, A binds at 1 and C binds at 2.
            int position = 1;
            ClobWriter ps = new ClobWriter( conn);
            ps.prepareStatement(sqlString.toString());

            for (int i = 0; i < params_.length; i++)
            {
                paramValue = request.getParameter(params_[i]);
                currentType = ((Integer)columnsType.get(params_[i])).intValue();
                if( paramValue != null)
                {
                    switch (currentType)
                    {
                        case Types.CLOB:
                        {
                            break;
                        }
                        //se il tipo di dato è Date o TimeStamp
                        case Types.TIMESTAMP :
                        case Types.DATE :
                        {
                            if (!paramValue.equals(""))
                            {
                                // A ParseException here is handled by the generic catch, which
                                // rolls back and redirects to errpage.
                                Timestamp date = new Timestamp(((SimpleDateFormat) dateFormat_.clone()).parse(paramValue).getTime());
                                ps.setField(position, date);
                                logger_.debug(params_[i]+" has value "+ date.toString() +
                                        " and will be set as a java.sql.Timestamp (type is: "+currentType+
                                        "), at position:"+position);
                            }
                            else
                            {
                                logger_.debug("setting param "+params_[i]+" in position "+ position +" as a null Date");
                                // An empty date string binds SQL NULL instead of an empty string.
                                ps.setNull( position, Types.DATE);
                            }
                            position++;
                            break;
                        }
                        default:
                        {
                            logger_.debug(params_[i]+" has value "+ paramValue +" and will be set as a String (type is: "+
                                currentType+") at position: "+ position);
                            // All other types are bound as the raw request string.
                            ps.setField(position, paramValue);
                            position++;
                            break;
                        }
                    }

                }
            }
            // The row must exist before its CLOB columns can be filled.
            ps.executeUpdate();
            ps.close();

            // Each CLOB column is filled through ClobWriter with its request text, in params_
            // order.
            Enumeration clobs = clobFieldNames.elements();
            String fieldName;
            while( clobs.hasMoreElements())
            {
                fieldName = (String)clobs.nextElement();
                ps.retrieveClob( fieldName);
                ps.setLongText( fieldName, request.getParameter( fieldName));
                ps.close();
            }
            // Commits only after the insert and all CLOB writes have succeeded.
            conn.commit();

            logger_.debug("La tabella "+tableName_+" è stata aggiornata");
            UrlHelper urlhelper = new UrlHelper(redirectPage_);
            super.redirect( urlhelper.getUrl(), request, response);
        }
        catch (SQLException e)
        {
            // SQLException and other exceptions are handled the same way: log, roll back, then
            // redirect to errpage with the exception message as errMsg.
            logger_.error("", e);
            rollback(conn);
            UrlHelper urlhelper = new UrlHelper(errorPage_);
            urlhelper.appendParam("errMsg", e.getMessage());
            super.redirect( urlhelper.getUrl(), request, response);
        }
        catch (Exception e)
        {
            logger_.error("", e);
            rollback(conn);
            UrlHelper urlhelper = new UrlHelper(errorPage_);
            urlhelper.appendParam("errMsg", e.getMessage());
            super.redirect( urlhelper.getUrl(), request, response);
        }
        finally
        {
            // The connection is closed on every path; a failure to close is only logged.
            try
            {
                if (conn != null)
                    conn.close();
            }
            catch(Exception e)
            {
                logger_.fatal("Cannot close connection", e);
            }
        }
    }

    /**
     * Does nothing when conn is null, which happens if getConnection failed. It only logs a
     * rollback failure, so the error redirect still takes place.
     */
    private void rollback(Connection conn)
    {
        try
        {
            if (conn != null)
                conn.rollback();
        }
        catch (SQLException ex)
        {
            logger_.error("", ex);
        }
    }
}
