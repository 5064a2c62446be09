package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.jdbc.QueryParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Compose an sql statement to query a table
 * The action's mandatory xml parameters are:
 *  <ul>
 *      <li>sqlselect - Text of the sql select</li>
 *      <li>sqlfilterFields - Names of the filters used in sql query. If more than one, they are semicolon separated.</li>
 *      <li>paramname - Name of a request parameter which keeps the sql query</li>
 *      <li>page - Url to forward with calculated result and parameters set by the user.</li>
 *  </ul>
 */
public class SimpleFilterAction extends Action
{
    private static final Logger logger_ = Logger.getLogger(SimpleFilterAction.class.getName());
    static final String CONDITION = "${condition}";
    static final int COND_LENGTH = CONDITION.length();
    
    private Hashtable paramNamesTable_ = new Hashtable();
    private Hashtable paramValuesTable_ = new Hashtable();
    private String redirectPage_ = "";
    private String errorPage_ = "";
    private String sqlselect_ = "";
    private String paramname_ = "";
    
    public SimpleFilterAction()
    {
        super();
    }
    
    /**
     * Composes the sql statement with the parameters passed by the user
     * @param request The Http request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            StringBuffer sqlString = new StringBuffer();
            String parameterName = "";
            String condition = "";
            boolean isWhereFound = false;
            boolean isConditionFound = false;
            String forwardedCondition = request.getParameter(paramname_);

            int condPos = sqlselect_.toLowerCase().indexOf(CONDITION);

            if (condPos < 0)
                condPos = sqlselect_.length();
            sqlString.append(sqlselect_.substring(0, condPos));

            if (sqlselect_.toLowerCase().indexOf("where") > 0)
                isWhereFound = true;
            
            Enumeration enumeration = request.getParameterNames();
            while (enumeration.hasMoreElements())
            {
                parameterName = (String)enumeration.nextElement();
                
                if ((request.getParameter(parameterName) != null) && !request.getParameter(parameterName).equals(""))
                {
                    condition = (String)paramNamesTable_.get(parameterName);
                    if (condition != null)
                    {
                        isConditionFound = true;
                        if (!isWhereFound)
                        {
                            sqlString.append(" where ");
                            isWhereFound = true;
                        }
                        else
                            sqlString.append(" and ");
                        sqlString.append(parameterName);
                        sqlString.append(" ");
                        if (condition.equals("contains"))
                        {
                            sqlString.append("like '%");
                            sqlString.append(QueryParser.escapeQuotes(request.getParameter(parameterName)));
                            sqlString.append("%'");
                            continue;
                        }
                        if (condition.equals("startwith"))
                        {
                            sqlString.append("like '");
                            sqlString.append(QueryParser.escapeQuotes(request.getParameter(parameterName)));
                            sqlString.append("%'");
                            continue;
                        }
                        sqlString.append(condition);
                        sqlString.append(" '");
                        sqlString.append(QueryParser.escapeQuotes(request.getParameter(parameterName)));
                        sqlString.append("'");
                    } 
                }
            }
            
            if ((condPos + COND_LENGTH) < sqlselect_.length())
            {
                sqlString.append(sqlselect_.substring(condPos + COND_LENGTH, sqlselect_.length()));
                logger_.debug(paramname_+": "+sqlString.toString());
            }
            
            if (!isConditionFound && forwardedCondition != null)
            {
                sqlString = new StringBuffer(forwardedCondition);
            }

            logger_.debug("SqlString: "+sqlString.toString());

            UrlHelper urlhelper = new UrlHelper(redirectPage_);
            urlhelper.appendParam( paramname_, sqlString.toString());

            super.forward( urlhelper.getUrl(), request, response);            
        }
        catch (Exception ex)
        {
            logger_.error(ex.getMessage(), ex);
            throw new ServletException(ex);
        }
    }
    
    /**
     * The action's xml parameters are:
     *  <ul>
     *      <li>sqlselect - Text of the sql select</li>
     *      <li>sqlfilterFields - Names of the filters used in sql query. If more than one, they are semicolon separated.</li>
     *      <li>paramname - Name of a request parameter which keeps the sql query</li>
     *      <li>page - Url to forward with calculated result and parameters set by the user.</li>
     *  </ul>
     * @param e
     */
    public void init(Element e)
    {
        try
        {
            this.setActionName(XMLConfigurator.getParam(e, "name"));
            redirectPage_ = XMLConfigurator.getParam(e, "page");
            errorPage_ = XMLConfigurator.getParam(e, "errpage");
            this.initSqlParameters(XMLConfigurator.getParam(e, "sqlfilterFields"));
            sqlselect_ = XMLConfigurator.getParam(e,"sqlselect");
            paramname_ = XMLConfigurator.getParam(e,"paramname");
        }
        catch (Exception ex)
        {
            logger_.fatal("Error creating the action table.", ex);
        }
    }
    
    private void initSqlParameters(String sqlfilterFields)
    {
        String operatorStart = "[";
        String operatorEnd = "]";
        String field = "";
        String condition = "";
        String fieldname = "";
        int indexFieldEnd = -1;
        int indexStart = -1;
        int indexEnd = -1;
        int indexField = -1;
        
        // Each entry has the form "fieldname[condition]", followed by one separator character
        while (indexField  < (sqlfilterFields.length() - 1))
        {
            indexFieldEnd = sqlfilterFields.indexOf(operatorEnd, indexField + 1);
            field = sqlfilterFields.substring(indexField + 1, indexFieldEnd + 1);
            indexStart = field.indexOf(operatorStart);
            indexEnd = field.indexOf(operatorEnd);

            condition = field.substring(indexStart + 1, indexEnd).trim();
            fieldname = field.substring(0, indexStart).trim();
            paramNamesTable_.put(fieldname, condition);
            indexField = indexFieldEnd + 1;
        }
    }
}
