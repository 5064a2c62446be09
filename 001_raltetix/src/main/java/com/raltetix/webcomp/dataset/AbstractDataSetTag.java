package com.raltetix.webcomp.dataset;

import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;

/**
 * A tag holding a data set, which nested tags reach through findAncestorWithClass.
 */
public interface AbstractDataSetTag {

	DataSet getDataSet() throws ComponentStateBeanNotFoundException;

	/**
	 * Adds a positional query parameter.
	 */
	void setParam(String name, Object value);
}
