/*
 * Snapshots a DataSetStateBean's current page, its rows and available-row count, once in the
 * constructor, so later reads need no query or connection. The current row, id, data source and
 * iterator are still read live from the bean, so moving its current row walks the cached rows.
 */
package com.raltetix.webcomp.dataset;

import java.io.Serializable;
import java.util.Iterator;

/**
 * The current page of a data set state bean, read once when created.
 */
public class PageCachedDataSet implements DataSet, Serializable {

	private static final long serialVersionUID = -4873017591287706419L;

	private DataSetStateBean dataset_;
	private Object[] rows_;
	private int availableRows_;

	public PageCachedDataSet(DataSetStateBean dataset) {
		dataset_ = dataset;
		// The bean runs its query on its current connection unless it has already read this page;
		// a failing query gives an empty array and 0.
		rows_ = dataset.getRows();
		availableRows_ = dataset.getAvailableRows();
	}

	public DataSetStateBean getDataset() {
		return dataset_;
	}

	public Object[] getRows() {
		return rows_;
	}

	public int getAvailableRows() {
		return availableRows_;
	}

	public int getCurrentRow() {
		return dataset_.getCurrentRow();
	}

	public Object getRow() {
		int row = getCurrentRow();
		return row >= 0 && row < rows_.length ? rows_[row] : null;
	}

	public String getId() {
		return dataset_.getId();
	}

	public Object getDataSource() throws Exception {
		return dataset_.getDataSource();
	}

	public Iterator getIterator(Object connection) throws Exception {
		return dataset_.getIterator(connection);
	}
}
