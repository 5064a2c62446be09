/*
 * JSP tag that creates and drives a DocumentDataSetStateBean. initializeState builds the bean from
 * the tag's attributes. On each start tag, doStartTag sets the query and category again, clears
 * the positional params and attaches a connection from the data sources manager. Nested setParam
 * calls then add params in call order. doEndTag publishes the result as a PageCachedDocument in
 * the page context under the tag id. DocumentDataSetTag_12 evaluates string attribute expressions
 * at request time, while DocumentDataSetTag_20 receives values that are already typed through its
 * setters.
 */
package com.raltetix.documents.xweb.documentdataset;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.AbstractUIComponentTag;
import com.raltetix.webcomp.dataset.AbstractDataSetTag;
import com.raltetix.webcomp.dataset.DataSet;
import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class DocumentDataSetTag extends AbstractUIComponentTag implements AbstractDataSetTag {

    private static final long serialVersionUID = -5929683850409792453L;
    private static final Logger logger_ = Logger.getLogger(DocumentDataSetTag.class);
	
    private String query_;
    /**
     * Defaults are page 1 and -1 results per page; the state bean treats a results value of zero
     * or less as "no paging".
     */
    private int pageNumber_ = 1;
    private int resultsPerPage_ = -1;
    private Object datasource_;
    private String orderBy_;
    private String filter_;
    private String filterAlias_;
    /**
     * A primitive int, so an unset category defaults to 0, which means the root categories.
     */
    private int currentCategoryId_;

    /**
     * Copies the tag attributes into a new bean. The query is not set here: doStartTag sets it on
     * every start tag instead.
     */
    public AbstractComponentStateBean initializeState() throws JspException {
        DocumentDataSetStateBean bean = new DocumentDataSetStateBean((String)datasource_);
        bean.setCurrentPage(pageNumber_);
        bean.setResultsPerPage(resultsPerPage_);
        bean.setOrderBy(orderBy_);
        bean.setFilter(filter_);
        bean.setFilterAlias(filterAlias_);
        bean.setCurrentCategoryId(Integer.valueOf(currentCategoryId_));
        return bean;
    }

    public DataSet getDataSet() throws ComponentStateBeanNotFoundException {
        return (DataSet)super.getStateBean();
    }

    public String getQuery() {
        return query_;
    }

   /**
    * The name is used only in the log message; the value is appended to the bean's params, so the
    * order of the calls sets each value's placeholder position.
    */
   public void setParam(String name, Object value) {
       try {
           DocumentDataSetStateBean bean = (DocumentDataSetStateBean)getStateBean();
           bean.setParam(value);
       } catch (ComponentStateBeanNotFoundException exc) {
           logger_.error("Error setting parameter " + name + " with value " + value + " in dataset " + getId(), exc);
       }
    }
    
    public int doStartTag(AbstractComponentStateBean stateBean) throws JspException {
        DocumentDataSetStateBean bean = (DocumentDataSetStateBean)stateBean;
        bean.setQuery(query_);
        bean.setCurrentCategoryId(Integer.valueOf(currentCategoryId_));
        // Clears the params left over from the previous rendering; the setParam calls made after
        // this point supply the current values.
        bean.getParams().clear();
        
        Object connection;
        try {
            DataSourcesManager.LocalInstance dsManager = DataSourcesManager.getLocalInstance();
            connection = dsManager.getConnectionObject(bean.getDataSourceName());
        } catch (Exception e) {
            throw new JspException("Unable to retrieve datasource", e);
        }
        
        bean.setConnection(connection);

        return 2;
    }
    
    public int doEndTag(AbstractComponentStateBean stateBean) throws JspException {
        DocumentDataSetStateBean bean = (DocumentDataSetStateBean)stateBean;
        // The page attribute takes the tag id as its name, so page code can read the results
        // through that id.
        pageContext.setAttribute(getId(), 
                				 new PageCachedDocument(bean));
        
        return EVAL_PAGE;
    }

    /**
     * Tag class for compatibility with JSP 1.1, 1.2
     */
    public static class DocumentDataSetTag_12 extends DocumentDataSetTag {
    	
        /**
         * Raw attribute expressions are stored unevaluated and resolved in evaluateExpressions
         * into the inherited fields.
         */
        private String queryExpr_ = null;
        private String pageNumberExpr_ = null;
        private String resultsPerPageExpr_ = null;
        private String datasourceExpr_ = null;
        private String orderByExpr_;
        private String filterExpr_;
        private String filterAliasExpr_;
        private String currentCategoryIdExpr_;
        
        private static final long serialVersionUID = 93845148851529578L;

        public void setPageNumber(String string) {
            pageNumberExpr_ = string;
        }

        public void setQuery(String string) {
            queryExpr_ = string;
        }

        public void setResultsPerPage(String results) {
            resultsPerPageExpr_ = results;
        }

        public void setDataSource(String string) {
            datasourceExpr_ = string;
        }

        public void setOrderBy(String string) {
            orderByExpr_ = string;
        }

        public void setFilter(String values) {
            filterExpr_ = values;
        }

        public void setFilterAlias(String string) {
            filterAliasExpr_ = string;
        }
        
        public void setCurrentCategoryId(String currentCategoryId) {
        	currentCategoryIdExpr_ = currentCategoryId;
        }

        public void setCacheName(String cacheName) {
        }

        protected void evaluateExpressions() throws Exception {
            super.evaluateExpressions();
            // Evaluate request time expressions
            if (queryExpr_ != null) {
                // The expression is evaluated with the JSTL expression evaluator and converted to
                // the requested type, here String.
                super.query_ = (String)ExpressionEvaluatorManager.evaluate("query",
                        queryExpr_,
                        String.class,
                        this,
                        pageContext);
            }
            if (pageNumberExpr_ != null) {
                super.pageNumber_ = ((Integer)ExpressionEvaluatorManager.evaluate("pageNumber",
                        pageNumberExpr_,
                        Integer.class,
                        this,
                        pageContext)).intValue();
            } else {
                // A missing attribute resets the field to its default, so a value from an earlier
                // evaluation is not carried over.
                super.pageNumber_ = 1;
            }
            if (resultsPerPageExpr_ == null) {
                // A missing results-per-page attribute goes back to -1, which means unpaged.
                super.resultsPerPage_ = -1;
            } else {
                super.resultsPerPage_ = ((Integer)ExpressionEvaluatorManager.evaluate("resultsPerPage",
                        resultsPerPageExpr_,
                        Integer.class,
                        this,
                        pageContext)).intValue();
            }
            if (datasourceExpr_ != null) {
                super.datasource_ = ExpressionEvaluatorManager.evaluate("datasource",
                        datasourceExpr_,
                        Object.class,
                        this,
                        pageContext);
            } else {
                super.datasource_ = null;
            }
            
            if (orderByExpr_ != null) {
                super.orderBy_ = (String)ExpressionEvaluatorManager.evaluate("orderBy",
                        orderByExpr_, String.class, this, pageContext);
            } else {
                super.orderBy_ = null;
            }
            if (filterExpr_ != null) {
                super.filter_ = (String)ExpressionEvaluatorManager.evaluate("filter",
                        filterExpr_, String.class, this, pageContext);
            } else {
                super.filter_ = null;
            }
            if (filterAliasExpr_ != null) {
                super.filterAlias_ = (String)ExpressionEvaluatorManager.evaluate("filterAlias",
                        filterAliasExpr_, String.class, this, pageContext);
            } else {
                super.filterAlias_ = null;
            }
            
            // Unlike the other attributes, this one has no else branch: when the expression is
            // absent, the category id keeps whatever value it already had.
            if (currentCategoryIdExpr_ != null) {
                super.currentCategoryId_ = ((Integer)ExpressionEvaluatorManager.evaluate("currentCategoryId",
                		currentCategoryIdExpr_, Integer.class, this, pageContext)).intValue();
            }
            
        }
    }

    /**
     * Tag class for JSP 2.0+
     */
    public static class DocumentDataSetTag_20 extends DocumentDataSetTag {
        private static final long serialVersionUID = 2119342189535002253L;

        public void setPageNumber(Integer pagenumber) {
            // A null Integer throws NullPointerException here; setCurrentCategoryId, by contrast,
            // maps null to 0.
            super.pageNumber_ = pagenumber.intValue();
        }

        public void setQuery(String string) {
            super.query_ = string;
        }

        public void setResultsPerPage(Integer results) {
            super.resultsPerPage_ = results.intValue();
        }

        public void setDataSource(Object datasource) {
            super.datasource_ = datasource;
        }

        public void setOrderBy(String string) {
            super.orderBy_ = string;
        }

        public void setFilter(String values) {
            super.filter_ = values;
        }

        public void setFilterAlias(String values) {
        	super.filterAlias_ = values;
        }
        
        public void setCurrentCategoryId(Integer currentCategoryId) {
        	// A null category id maps to 0, which selects the root categories.
        	super.currentCategoryId_ = currentCategoryId == null ? 0 : currentCategoryId.intValue();
        }

        /**
         * The container has already evaluated the attributes before calling these setters, so this
         * only defers to the parent class.
         */
        protected void evaluateExpressions() throws Exception {
            super.evaluateExpressions();
        }
    }
}
