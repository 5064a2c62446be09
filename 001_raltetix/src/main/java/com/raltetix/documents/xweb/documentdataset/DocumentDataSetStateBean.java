/*
 * Pages through documents with HQL on a Hibernate Session, for a current category and an optional
 * filter. getFilteredQuery takes the given query, or builds a default join over the current
 * category's contents, and appends the filter. getCompleteQuery adds the order-by clause.
 * executeQuery and getIterator run that query after setParameters binds positional values: the
 * plain params first, then the filter's params. For paged runs, executeQuery also issues a count
 * query. A current category id of 0 selects the parentless (root) categories, both in the default
 * query and in executeCategoryQuery, which also builds the path from the root down to the current
 * category.
 */
package com.raltetix.documents.xweb.documentdataset;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.webcomp.dataset.DataSetStateBean;
import com.raltetix.webcomp.dataset.OrderByClause;
import com.raltetix.webcomp.dataset.QueryExecutionResult;
import com.raltetix.webcomp.dataset.filter.DatasetFilter;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.util.Iterator;
import java.util.LinkedList;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.TypeFactory;

public class DocumentDataSetStateBean extends DataSetStateBean {
	
	private static final long serialVersionUID = -3798622416202652261L;
	private static final Logger logger_ = Logger.getLogger(DocumentDataSetStateBean.class);
	
	/**
	 * Alias given to the category contents in the default query; for example, "d" yields "select d
	 * from Category c inner join c.contents d ...".
	 */
	private String filterAlias_;
	/**
	 * A value of 0 means root categories. executeCategoryQuery calls intValue on it, so it must be
	 * set before that call.
	 */
	private Integer currentCategoryId_;

	
	public DocumentDataSetStateBean(String datasource) {
		super(datasource);
	}
	
	/**
	 * sets the query, replacing null with an empty string.
	 * An empty query makes getFilteredQuery build the default query on the current category's contents.
	 */
	public void setQuery(String query) {
		if (query == null) query = "";
		super.setQuery(query);
	}
	
	public String getFilterAlias() {
		return filterAlias_;
	}
	public void setFilterAlias(String filterAlias) {
		filterAlias_ = filterAlias;
	}
	
	public Integer getCurrentCategoryId() {
		return currentCategoryId_;
	}
	public void setCurrentCategoryId(Integer currentCategoryId) {
		currentCategoryId_ = currentCategoryId;
	}
	public void setCurrentCategoryId(String currentCategoryId) {
		// A non-numeric string makes Integer.parseInt throw NumberFormatException.
		currentCategoryId_ = Integer.parseInt(currentCategoryId);
	}

	protected QueryExecutionResult executeQuery(int startRow, int results, Object connection) throws NamingException {
		
		// Any connection object other than a Hibernate Session is reported as a NamingException.
		if (!(connection instanceof Session)) throw new NamingException("Connection is not a hibernate Session, " + connection);
		
		Session session = (Session)connection;
    	
    	// compose the sql statement
    	String completeQuery = getCompleteQuery();
   	    Query query= session.createQuery(completeQuery);
		
   	    if (logger_.isDebugEnabled()) {
   	    	logger_.debug("Complete query: " + query.getQueryString());
   	    }
   	    
		// sets custom query parameters
	    setParameters(query);
	    int availableRows; 
	    Object result[];
	    
	    // executes query with pagination
	    if (results > 0) {
	    	
	    	// if a group by clause is involved, numer of results is the number of rows
	    	// otherwise the query can be modified to obtain the count (*)
	        if (getQuery().indexOf(" group by ") > 0) {
	        	// When the query has a group by clause, count(*) would count rows within each
	        	// group, so the full result list is fetched and its size is used as the row count.
	        	availableRows = query.list().size();
	        	// obtain the count for pagination
	        } else {
	            // The count query reuses the filtered query without its order by. If the query
	            // starts with a select clause, everything before " from " is cut, so "select d
	            // from Category c ..." becomes "select count(*) from Category c ...".
	            String simpleQuery = getFilteredQuery();
	            if ( !completeQuery.startsWith("from ")) {
	            	simpleQuery = simpleQuery.substring(simpleQuery.indexOf(" from "));
	            }
	        	Query countQuery = session.createQuery("select count(*) " + simpleQuery);
	        	// The count query carries the same placeholders, so it needs the same positional
	        	// values as the main query.
	        	setParameters(countQuery);
	        	availableRows = ((Number)countQuery.uniqueResult()).intValue();
	        	
	        }
	    	// set paramteres of initial record and number of records
	        query.setFirstResult(startRow);
	        query.setMaxResults(results);

	        result = query.list().toArray();
	        
	        // executes query without pagination	        
	    } else {
	    	// A results value of zero or less means no paging: every row is fetched and the row
	    	// count is simply the array length.
	    	result = query.list().toArray();
	    	availableRows = result.length;	    	
	    }
	    
	    // A single empty column name is returned, because the rows are entity objects rather than
	    // named columns.
	    return new QueryExecutionResult(new String[]{""}, result, availableRows);
	}

    /**
     * Positions run on across both lists; for example, two params take positions 0 and 1, and a
     * filter with one param takes position 2. The order must match the order of the ? placeholders
     * in the query followed by those in the filter string. heuristicType picks the Hibernate type
     * from each value's class name.
     */
    private void setParameters(Query query) {
		Iterator iter = getParams().iterator();
	    int i = 0;
	    while(iter.hasNext()) {
	        Object value=iter.next();
	        logger_.debug("setting param " + i + ": '" + value + "'");
	        query.setParameter(i, value, TypeFactory.heuristicType(value.getClass().getName()));
	        i++;
	    }
	    
		// sets custom filter parameters
	    DatasetFilter filter = getDatasetFilter();
	    // Filter params are bound under the same non-empty-filter condition that getFilteredQuery
	    // uses to append the filter string, which keeps the placeholder positions in step.
	    if (filter == null || filter.getFilterString().length() <= 0) return;
	    iter = filter.getFilterParams().iterator();
	    
	    while(iter.hasNext()) {
	        Object param = iter.next();
	        logger_.debug("setting filter param " + i + ": '" + param + "'");
	        query.setParameter(i, param, TypeFactory.heuristicType(param.getClass().getName()));
	        i++;
	    }
    }

	public String getCompleteQuery() {
    	String completeQuery = getFilteredQuery();    	
        OrderByClause orderBy = getOrderByClause();
        if (orderBy != null) completeQuery += " order by "+orderBy;
        return completeQuery;
	}
	
	public String getFilteredQuery() {
		String filteredQuery = getQuery();	
		if (filteredQuery.equals("")) {
			// For example, with alias d and category 5 this gives "select d from Category c inner
			// join c.contents d where c.id = 5"; category 0 gives "where c.parent is null"
			// instead.
			filteredQuery = "select " + getFilterAlias() + " from Category c inner join c.contents " 
				+ getFilterAlias() + " where " + (new Integer(0).equals(getCurrentCategoryId()) ? "c.parent is null" : "c.id = " + getCurrentCategoryId());
		}
        DatasetFilter filter = getDatasetFilter();
        if (filter != null && filter.getFilterString().length() > 0) {
	        // The default query already ends in a where clause, so the filter is joined with " and
	        // ". A custom query gets " where " appended, so it combines with a filter only if it
	        // has no where clause of its own.
	        if (getQuery().equals("")) {
	            filteredQuery += " and ";	
	        } else {
	            filteredQuery += " where ";
	        }
	        filteredQuery += filter.getFilterString();
        }
		return filteredQuery;
	}

    public Iterator getIterator(Object connection) throws NamingException {
        if (!(connection instanceof Session)) throw new NamingException("Connection is not a hibernate Session, " + connection);
        Session session = (Session)connection;
        
        String completeQuery = getCompleteQuery();
        
        org.hibernate.Query query= session.createQuery(completeQuery);

	    // sets query parameters
        setParameters(query);

        // Query.iterate returns results lazily, so the Session must stay open while the iterator
        // is being read.
        return query.iterate();

    }


    public Object[] getDocuments() {
    	return super.getRows();
    }
    
    public Object getDocument() {
    	return super.getRow();
    }
    
    public int getAvailableDocuments() {
    	return super.getAvailableRows();
    }
    
    protected QueryExecutionCategory executeCategoryQuery(Object connection) throws NamingException {
    	if (!(connection instanceof Session)) throw new NamingException("Connection is not a hibernate Session, " + connection);
			Session session = (Session)connection;
        	Criteria categoryCriteria;
			LinkedList categoryPath = new LinkedList();
        	
        	categoryCriteria = session.createCriteria(Category.class);
             
        	// category id 0 stands for the root category
        	if (currentCategoryId_.intValue() == 0) {
        	    // The root case asks for the category with no parent; if more than one parentless
        	    // category exists, uniqueResult throws.
        	    categoryCriteria.add(Restrictions.isNull("parent"));
           	} else {
           		categoryCriteria.add(Restrictions.eq("id", currentCategoryId_));
           	}
          
        	Category currentCategory = (Category)categoryCriteria.uniqueResult();
        	Category c = currentCategory;
        	
        	// build the path from the root down to the current category
        	while (c != null) {
        	    // Walking up through the parents and adding each one at the front puts the root
        	    // first; for example, a current category B under A under root gives [root, A, B].
        	    categoryPath.addFirst(c);
        	    c = c.getParent();
        	}
        	
        	return new QueryExecutionCategory(currentCategory, categoryPath);
    }
	
	public QueryExecutionCategory getQueryExecutionCategory() {
		QueryExecutionCategory queryExecuteCategory = null;
		try {
            // Any error is logged and null is returned, so callers must handle a null result.
            Object connection = DataSourcesManager.getInstance().getConnectionObject(getDataSourceName());
            queryExecuteCategory = executeCategoryQuery(connection);
        } catch (Exception e) {
            logger_.error("Exception executing query", e);
        }
		return queryExecuteCategory;
	}
	
}
