/*
 * Renders a single-choice select from the options attribute and keeps the chosen value in a
 * ComboBoxStateBean within the enclosing form's state.
 */
package com.raltetix.webcomp.combobox;

import com.raltetix.webcomp.commands.form.AbstractInputStateBean;
import com.raltetix.webcomp.commands.form.InputTag;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * A select of one value among the options (see InputTag.toOptions), inside a form tag.
 */
public class ComboBoxTag extends InputTag {

	private static final long serialVersionUID = -8933212346046262069L;

	private Object options_;

	public void setOptions(Object options) {
		options_ = options;
	}

	protected AbstractInputStateBean createStateBean() {
		return new ComboBoxStateBean();
	}

	protected void printInput(AbstractInputStateBean bean, JspWriter out) throws IOException {
		printSelect(bean, options_, false, out);
	}

	public void release() {
		// Cleared because the container may reuse this tag handler for another tag.
		super.release();
		options_ = null;
	}
}
