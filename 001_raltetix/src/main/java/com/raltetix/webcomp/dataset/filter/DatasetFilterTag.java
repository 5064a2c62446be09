/*
 * A JSP tag that, on start, clears the filter conditions of the data set held by the enclosing
 * data set tag. It then includes its body, where calls to addFilterCondition add new conditions.
 * After the tag, the data set holds only the conditions added inside it.
 */
package com.raltetix.webcomp.dataset.filter;

import com.raltetix.webcomp.dataset.AbstractDataSetTag;
import com.raltetix.webcomp.dataset.DataSetStateBean;
import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Inside a data set tag, replaces the data set's filter conditions with those its body adds.
 */
public class DatasetFilterTag extends TagSupport {

	private static final long serialVersionUID = -6209357467716427906L;

	public int doStartTag() throws JspException {
		try {
			// addFilterCondition only appends, so without this clear every pass through the tag
			// would pile new conditions onto those already held.
			getDataSet().clearFilterConditions();
		} catch (ComponentStateBeanNotFoundException e) {
			throw new JspException(e);
		}
		return EVAL_BODY_INCLUDE;
	}

	public void addFilterCondition(DatasetFilter filter) throws ComponentStateBeanNotFoundException {
		getDataSet().addFilterCondition(filter);
	}

	private DataSetStateBean getDataSet() throws ComponentStateBeanNotFoundException {
		// The ancestor's data set is cast to DataSetStateBean, so it must be one.
		AbstractDataSetTag parent = (AbstractDataSetTag) findAncestorWithClass(this, AbstractDataSetTag.class);
		// With no enclosing data set tag, doStartTag wraps this exception in a JspException.
		if (parent == null)
			throw new ComponentStateBeanNotFoundException("DatasetFilterTag must be inside a data set tag");
		return (DataSetStateBean) parent.getDataSet();
	}
}
