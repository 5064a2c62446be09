package com.raltetix.webcomp.dataset;

/**
 * One page of rows and the number of rows the whole query gives.
 */
public class QueryExecutionResult {

	private String[] columns_;
	private Object[] rows_;
	private int availableRows_;

	public QueryExecutionResult(String[] columns, Object[] rows, int availableRows) {
		columns_ = columns;
		rows_ = rows;
		availableRows_ = availableRows;
	}

	public String[] getColumns() {
		return columns_;
	}

	public Object[] getRows() {
		return rows_;
	}

	public int getAvailableRows() {
		return availableRows_;
	}
}
