package com.raltetix.webcomp.dataset;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.dataset.filter.DatasetFilter;
import com.raltetix.webcomp.exceptions.ComponentStateBeanPropertyNotFoundException;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data set state: query, positional params, filter, order by, paging; a page is read once per connection.
 */
public abstract class DataSetStateBean extends AbstractComponentStateBean implements DataSet {

	private static final long serialVersionUID = -8290467357301744960L;
	private static final Logger logger_ = Logger.getLogger(DataSetStateBean.class);
	/** the properties that request parameters may set */
	private static final List<String> REQUEST_PROPERTIES = Arrays.asList("currentPage", "resultsPerPage", "orderBy", "currentRow");

	private String dataSourceName_;
	private String query_;
	private int currentPage_ = 1;
	private int resultsPerPage_ = -1;
	private int currentRow_;
	private OrderByClause orderBy_;
	private String filter_;
	private List params_ = new ArrayList();
	private List<DatasetFilter> filterConditions_ = new ArrayList<DatasetFilter>();
	private transient Object connection_;
	private transient QueryExecutionResult result_;
	private transient String error_;

	public DataSetStateBean(String dataSourceName) {
		dataSourceName_ = dataSourceName;
	}

	/**
	 * Reads results rows from startRow (0 based), or all the rows when results is not positive.
	 */
	protected abstract QueryExecutionResult executeQuery(int startRow, int results, Object connection) throws Exception;

	public Object getDataSource() throws Exception {
		return DataSourcesManager.getInstance().getConnectionObject(dataSourceName_);
	}

	public void setConnection(Object connection) {
		connection_ = connection;
		result_ = null;
		error_ = null;
	}

	public Object getConnection() {
		return connection_;
	}

	/**
	 * The current page, read on first use; a failing query is logged, gives no rows and sets the error to its message.
	 */
	private QueryExecutionResult getResult() {
		if (result_ == null) {
			try {
				result_ = executeQuery(resultsPerPage_ > 0 ? (Math.max(currentPage_, 1) - 1) * resultsPerPage_ : 0, resultsPerPage_, connection_);
			} catch (Exception e) {
				logger_.error("Exception executing query of data set " + getId(), e);
				error_ = e.getMessage();
				result_ = new QueryExecutionResult(new String[0], new Object[0], 0);
			}
		}
		return result_;
	}

	public Object[] getRows() {
		return getResult().getRows();
	}

	public int getAvailableRows() {
		return getResult().getAvailableRows();
	}

	/**
	 * The message of the error of the current page's query, null when it ran.
	 */
	public String getError() {
		getResult();
		return error_;
	}

	/**
	 * The row at currentRow in the current page, null when out of it.
	 */
	public Object getRow() {
		Object[] rows = getRows();
		return currentRow_ >= 0 && currentRow_ < rows.length ? rows[currentRow_] : null;
	}

	public String getDataSourceName() {
		return dataSourceName_;
	}

	public String getQuery() {
		return query_;
	}

	public void setQuery(String query) {
		query_ = query;
	}

	public int getCurrentPage() {
		return currentPage_;
	}

	public void setCurrentPage(int currentPage) {
		currentPage_ = currentPage;
	}

	public int getResultsPerPage() {
		return resultsPerPage_;
	}

	public void setResultsPerPage(int resultsPerPage) {
		resultsPerPage_ = resultsPerPage;
	}

	public int getCurrentRow() {
		return currentRow_;
	}

	public void setCurrentRow(int currentRow) {
		currentRow_ = currentRow;
	}

	public OrderByClause getOrderByClause() {
		return orderBy_;
	}

	public void setOrderBy(String orderBy) {
		orderBy_ = orderBy == null || orderBy.trim().length() == 0 ? null : new OrderByClause(orderBy);
	}

	public void setFilter(String filter) {
		filter_ = filter;
	}

	public List getParams() {
		return params_;
	}

	public void setParam(Object value) {
		params_.add(value);
	}

	public void addFilterCondition(DatasetFilter filter) {
		filterConditions_.add(filter);
	}

	public void clearFilterConditions() {
		filterConditions_.clear();
	}

	/**
	 * The filter string and the filter conditions joined with "and".
	 */
	public DatasetFilter getDatasetFilter() {
		return new FilterConditions(filter_, filterConditions_);
	}

	/**
	 * Request parameters may set only paging, order by and current row.
	 */
	public void setProperty(String name, String value) throws ComponentStateBeanPropertyNotFoundException {
		if (!REQUEST_PROPERTIES.contains(name))
			throw new ComponentStateBeanPropertyNotFoundException("Property " + name + " of " + getId() + " cannot be set", null);
		super.setProperty(name, value);
	}

	/**
	 * A copy with its own parameters and filter conditions.
	 */
	public Object clone() {
		try {
			DataSetStateBean copy = (DataSetStateBean) super.clone();
			copy.params_ = new ArrayList(params_);
			copy.filterConditions_ = new ArrayList<DatasetFilter>(filterConditions_);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static class FilterConditions implements DatasetFilter {

		private static final long serialVersionUID = 5203412658311394367L;

		private String filter_;
		private List<DatasetFilter> conditions_;

		FilterConditions(String filter, List<DatasetFilter> conditions) {
			filter_ = filter;
			conditions_ = conditions;
		}

		public String getFilterString() {
			StringBuffer result = new StringBuffer();
			if (filter_ != null && filter_.trim().length() > 0)
				result.append('(').append(filter_).append(')');
			for (Iterator<DatasetFilter> i = conditions_.iterator(); i.hasNext();) {
				String condition = i.next().getFilterString();
				if (condition.length() > 0)
					result.append(result.length() > 0 ? " and (" : "(").append(condition).append(')');
			}
			return result.toString();
		}

		public List getFilterParams() {
			List params = new ArrayList();
			for (Iterator<DatasetFilter> i = conditions_.iterator(); i.hasNext();)
				params.addAll(i.next().getFilterParams());
			return params;
		}

		public boolean applyFilter(Object row) {
			for (Iterator<DatasetFilter> i = conditions_.iterator(); i.hasNext();) {
				if (!i.next().applyFilter(row))
					return false;
			}
			return true;
		}
	}
}
