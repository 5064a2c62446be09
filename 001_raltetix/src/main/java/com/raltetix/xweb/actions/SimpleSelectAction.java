/*
 * Runs a single query and passes the first row's columns to a page as URL parameters. init reads
 * the pages, the query, the date pattern and the datasource. A query containing "${" marks it as a
 * template naming the request parameter that holds the real SQL. perform forwards to page with
 * each column as name=value, or to noresultpage when no row comes back. SQL and naming errors
 * forward to errpage when one is configured.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * <p>Title: SimpleSelectAction </p>
 * <p>Description: Action per effettuare select semplici senza l' utilizzo di form </p>
 * <p>Actions parameters: <ul>
 *      <li>sqlstring: query da eseguire - se si vogliono creare query "freebased" è possibile mettere un parametro tra
 *          {} che verrà preso dalla request e usato come query da eseguire. Es. <sqlstring>${myquery}</sqlstring>
 *          return <myquery>select * from table_name"</myquery></li>
 *      <li>page: pagina da visualizzare in caso di risultato di ricerca o query eseguita correttamente</li>
 *      <li>datasource: nome del datasource da utilizzare</li>
 *      <li>noresultpage: pagine da visualizzare in caso di query a vuoto. Se non indicata è la stessa di "page"</li>
 *      <li>datepattern: template di formattazione delle date. Default è "dd/MM/yyyy"</li>
 *      <li>errpage: pagina di errore</li>
 *      </ul>
 *      </p>
 */

public class SimpleSelectAction extends Action
{
    private static final Logger logger_ = Logger.getLogger(SimpleSelectAction.class.getName());
    
    private String redirectPage_ = "";
    private String noResultPage_ = "";
    private String errorPage_ = "";
    private String sqlString_ = "";
    private String datePattern_ = "";
    /**
     * Shared by all requests; perform formats inside synchronized(df_) because SimpleDateFormat is
     * not thread-safe.
     */
    private SimpleDateFormat df_ = null;
    private String sqlParamName_ = "";
    private boolean isSQLFromRequest_ = false;
    private String datasourceName_ = null;

    public SimpleSelectAction()
    {
        super();
    }

    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ResultSet rs = null;
        Statement st = null;
        String paramName = "";
        String paramValue = "";
        String forwardPage = redirectPage_;
        Connection conn_ = null;
        // This local shadows the field, so replacing the query from the request never changes the
        // configured one.
        String sqlString_ = this.sqlString_;
        ResultSetMetaData rsmtd=null;
        Object o;
        
        try
        {
            conn_ = this.getConnection(datasourceName_);
            st = conn_.createStatement();
            
            logger_.debug("sqlParamname: "+sqlParamName_);
            if( isSQLFromRequest_)
                sqlString_ = request.getParameter(sqlParamName_);

            logger_.debug("SQL: "+sqlString_);
            rs = st.executeQuery(sqlString_);
            rsmtd = rs.getMetaData();
            
            if( rs.next())
            {
                // Appends "&" if the page already has a "?" after position 0, otherwise "?". For
                // example, "list.jsp?mode=1" gets "&".
                if( forwardPage.indexOf("?") > 0)
                    forwardPage += "&";
                else
                    forwardPage += "?";
                
                // Only the first row is used. Columns ID=7 and NAME="a b" produce "ID=7&NAME=a+b",
                // since URLEncoder turns a space into "+".
                for (int x=1; x <= rsmtd.getColumnCount(); x++)
                {
                    paramName = rsmtd.getColumnName(x);

                    o = rs.getObject(x);
                    if( o != null)
                    {
                        // Timestamps use datepattern, other values use toString(), and a null
                        // column becomes an empty value.
                        if( o instanceof Timestamp)
                            synchronized( df_) { paramValue = df_.format( o); }
                        else
                        paramValue = o.toString();
                    }
                    else
                        paramValue = "";

                    forwardPage += paramName+"="+URLEncoder.encode(paramValue, "UTF-8");

                    // Adds "&" between columns but not after the last one.
                    if( x < rsmtd.getColumnCount())
                        forwardPage += "&";
                }
            }
            else
                forwardPage = noResultPage_;
            rs.close();
            st.close();
            logger_.info("Forward param: "+forwardPage);
            UrlHelper urlhelper = new UrlHelper( forwardPage);
            super.forward( urlhelper.getUrl(), request, response);
        }
        catch(SQLException e)
        {
            logger_.error("", e);
            // Only SQLException and NamingException are caught here; other exceptions propagate to
            // the caller.
            forwardError(request, response);
        }
        catch(NamingException ne)
        {
            logger_.error("", ne);
            forwardError(request, response);
        }
        finally
        {
            try
            {
                if (conn_ != null)
                    conn_.close();
            }
            catch(SQLException e){}
        }
    }

    /**
     * With no errpage configured, nothing is forwarded and the response is left untouched.
     */
    private void forwardError(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        if ((errorPage_ != null) && (!errorPage_.equals("")))
            super.forward(new UrlHelper(errorPage_).getUrl(), request, response);
    }
    
    public void init(Element e)
    {
        try
        {
            this.setActionName(XMLConfigurator.getParam(e, "name"));
            redirectPage_ = XMLConfigurator.getParam(e, "page");
            noResultPage_ = XMLConfigurator.getParam(e, "noresultpage");

            // noresultpage falls back to page when it is empty or missing.
            if ((noResultPage_ == null) || (noResultPage_.equals("")))
                noResultPage_ = redirectPage_;
            
            errorPage_ = XMLConfigurator.getParam(e, "errpage");
            sqlString_ = XMLConfigurator.getParam(e,"sqlstring");

            if( sqlString_.indexOf("${") != -1)
            {
                isSQLFromRequest_ = true;
                // Takes the text from after the first "{" up to, but not including, the last
                // character. For "${myquery}" this is substring(2, 9), which gives "myquery".
                sqlParamName_ = sqlString_.substring(sqlString_.indexOf("{")+1, sqlString_.length()-1);
            }
            datePattern_ = XMLConfigurator.getParam(e, "datepattern", "dd/MM/yyyy");
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", null);

            df_ = new SimpleDateFormat( datePattern_);
        }
        catch (Exception ex)
        {
            // The exception is logged and swallowed; fields assigned before the failure keep their
            // new values.
            logger_.fatal("Error creating the action table.", ex);
        }
    }
}
