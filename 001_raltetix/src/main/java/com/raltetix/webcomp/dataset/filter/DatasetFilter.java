package com.raltetix.webcomp.dataset.filter;

import java.io.Serializable;
import java.util.List;

/**
 * A condition added to a data set's query: its text with positional parameters, and the same test on a row.
 */
public interface DatasetFilter extends Serializable {

	/**
	 * The condition, empty for none; each "?" matches in order a value of getFilterParams.
	 */
	String getFilterString();

	List getFilterParams();

	boolean applyFilter(Object row);
}
