/*
 * A JSP tag that runs a full-text content search and exposes the hits as a paged dataset.
 * initializeState builds a ContentSearchResultDataset for the configured data source with a page
 * number and page size. doStartTag then fills in the query, logged-in user, search fields,
 * content-type filter and query language, and attaches a Hibernate session for the data source
 * before handing over to the parent tag. The two nested subclasses differ only in how attribute
 * values reach the outer class's fields: one evaluates expression strings, the other takes the
 * values as given.
 */
package com.raltetix.xweb.search;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.AbstractUIComponentTag;
import com.raltetix.webcomp.dataset.DataSetStateBean;
import com.raltetix.xweb.initialization.initializers.CommonProperties;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.User;

import java.util.Locale;

import javax.naming.NamingException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.hibernate.Session;

public abstract class ContentSearchDatasetTag extends AbstractUIComponentTag {

    private static final long serialVersionUID = -1978794187879045560L;

    private String dataSource_;
    /**
     * Defaults used when no attribute is given: the first page, and -1 for results per page.
     */
    private int pageNumber_ = 1;
    private int resultsPerPage_ = -1;
    private String query_;
    private String queryLanguage_;
    private String[] fields_;
    private String[] contentTypeFilter_;

    /**
     * Only the data source and paging are set here; the search inputs are set later, in
     * doStartTag.
     */
    public AbstractComponentStateBean initializeState() throws JspException {

        DataSetStateBean bean = new ContentSearchResultDataset(dataSource_);
        bean.setCurrentPage(pageNumber_);
        bean.setResultsPerPage(resultsPerPage_);
        return bean;
    }

    public int doStartTag( AbstractComponentStateBean stateBean ) throws JspException {

        // findAttribute searches the page, request, session and application scopes in turn; if no
        // user is found, null is passed to the bean.
        User user = (User) pageContext.findAttribute("LOGGED_USER");
        ContentSearchResultDataset bean = (ContentSearchResultDataset) stateBean;
        bean.setQuery(query_);
        bean.setUser(user);
        bean.setSearchFields(fields_);
        bean.setContentType(contentTypeFilter_);
        
        String queryLanguage = queryLanguage_;
        if (queryLanguage == null) {
            // Without a queryLanguage attribute, the language of this request's JSTL formatting
            // locale is used, and failing that the application-wide language from
            // CommonProperties; for example, a fmt locale of it_IT gives "it".
            Locale locale = (Locale) Config.get(pageContext.getRequest(), Config.FMT_LOCALE);
            if (locale != null) {
                // The result is kept in a local variable, so the field keeps the attribute value. The EL variant resets it to null on
                // every evaluation when no attribute is given.
                queryLanguage = locale.getLanguage();
            }
            else {
                queryLanguage = CommonProperties.getInstance().getLanguage();
            }
        }
        bean.setQueryLanguage(queryLanguage);
        
        try {
            // The session is looked up by the bean's data source name and stored on the bean as
            // its connection; a NamingException is rethrown wrapped in a JspException.
            Session hibernateSession = DataSourcesManager.getLocalInstance().getHibernateSession(
                                                                                                 bean.getDataSourceName() );
            bean.setConnection(hibernateSession);
        }
        catch (NamingException exc) {
            throw new JspException( exc ); 
        }

        return super.doStartTag( stateBean );
    }


    // Attribute values are evaluated as EL expressions
    public static class ContentSearchDatasetTag_12 extends ContentSearchDatasetTag {

        private static final long serialVersionUID = 6798071128734805850L;
        private String datasourceExpr_;
        private String pageNumberExpr_;
        private String resultsPerPageExpr_;
        private String queryExpr_;
        private String queryLanguageExpr_;
        private String fieldsExpr_;
        private String contentTypeExpr_;

        /**
         * Runs after the parent's own evaluation and turns each stored expression string into a
         * typed value in the outer class's fields. Every attribute that was not given is reset to
         * its default (null, page 1, -1 results), so values from an earlier use of the same tag
         * instance do not carry over.
         */
        protected void evaluateExpressions() throws Exception {

            super.evaluateExpressions();

            if (datasourceExpr_ != null) {

                super.dataSource_ = (String) ExpressionEvaluatorManager.evaluate(
                                                                                  "datasource", 
                                                                                  datasourceExpr_, 
                                                                                  String.class,
                                                                                  this, 
                                                                                  pageContext);
            }
            else {
                super.dataSource_ = null;
            }

            if (pageNumberExpr_ != null) {

                super.pageNumber_ = ( (Integer) ExpressionEvaluatorManager.evaluate(
                                                                                     "pageNumber", 
                                                                                     pageNumberExpr_,
                                                                                     Integer.class, 
                                                                                     this, 
                                                                                     pageContext))
                        .intValue();
            }
            else {
                super.pageNumber_ = 1;
            }

            if (resultsPerPageExpr_ == null) {
                super.resultsPerPage_ = -1;
            }
            else {

                super.resultsPerPage_ = ( (Integer) ExpressionEvaluatorManager.evaluate(
                                                                                         "resultsPerPage", 
                                                                                         resultsPerPageExpr_,
                                                                                         Integer.class, 
                                                                                         this, 
                                                                                         pageContext))
                        .intValue();

            }
            
            // A null queryLanguage here makes doStartTag fall back on the request locale or on
            // CommonProperties.
            if (queryLanguageExpr_ != null) {
                super.queryLanguage_ = (String) ExpressionEvaluatorManager.evaluate("queryLanguage", queryLanguageExpr_,
                                                                                     String.class, this, pageContext);
            } else {
                super.queryLanguage_ = null;
            }
            
            if (fieldsExpr_ != null) {
                // The fields and contentType expressions are evaluated with String[] as the
                // expected type and cast to String[].
                super.fields_ = (String[]) ExpressionEvaluatorManager.evaluate("fields", fieldsExpr_, String[].class,
                                                                               this, pageContext);
            } else {
                super.fields_ = null;
            }
            
            if (contentTypeExpr_ != null) {
                super.contentTypeFilter_ = (String[]) ExpressionEvaluatorManager.evaluate("contentType", contentTypeExpr_,
                                                                               String[].class, this, pageContext);
            } else {
                super.contentTypeFilter_ = null;
            }
            

            // The query has no default branch: its expression is evaluated whatever was set.
            super.query_ = (String) ExpressionEvaluatorManager.evaluate("query", queryExpr_, String.class, this,
                                                                        pageContext);
        }

        /**
         * The setters store the raw expression text; nothing is evaluated until
         * evaluateExpressions runs.
         */
        public void setDataSource( String datasource ) {
            datasourceExpr_ = datasource;
        }

        public void setPageNumber( String pageNumber ) {
            pageNumberExpr_ = pageNumber;
        }

        public void setResultsPerPage( String results ) {
            resultsPerPageExpr_ = results;
        }
        
        public void setQuery(String query) {
            queryExpr_ = query;
        }
        
        public void setQueryLanguage(String queryLanguage) {
            queryLanguageExpr_ = queryLanguage;
        }
        
        public void setFields(String fields) {
            fieldsExpr_ = fields;
        }
        
        public void setContentType(String type) {
            contentTypeExpr_ = type;
        }
    }

    /**
     * Receives attribute values already typed, ints for paging and String arrays for fields and
     * content types, and writes them straight into the outer fields with no evaluation and no
     * reset to defaults.
     */
    public static class ContentSearchDatasetTag_20 extends ContentSearchDatasetTag {

        private static final long serialVersionUID = -1350821813110973425L;

        public void setDataSource( String datasource ) {
            super.dataSource_ = datasource;
        }

        public void setPageNumber( int pageNumber ) {
            super.pageNumber_ = pageNumber;
        }

        public void setResultsPerPage( int results ) {
            super.resultsPerPage_ = results;
        }
        
        public void setQuery(String query) {
            super.query_ = query;
        }
        
        public void setQueryLanguage(String queryLanguage) {
            super.queryLanguage_ = queryLanguage;
        }
        
        public void setFields(String[] fields) {
            super.fields_ = fields;
        }
        
        public void setContentType( String[] types ) {
            super.contentTypeFilter_ = types;
        }
    }

}
