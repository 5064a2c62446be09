package com.raltetix.webcomp.dataset;

import java.util.Iterator;

/**
 * A set of rows that a query gives.
 */
public interface DataSet {

	String getId();

	/**
	 * Opens a new connection object (JDBC Connection or Hibernate Session) on the data source; the caller closes it.
	 */
	Object getDataSource() throws Exception;

	/**
	 * Iterates over all the rows, without paging, through connection.
	 */
	Iterator getIterator(Object connection) throws Exception;
}
