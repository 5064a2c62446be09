/*
 * JSP tag that reads the user stored in the session under LOGGED_USER, builds a
 * LoggedUserMessagesFilter with the tag's alias and allowed statuses, and registers it on the
 * enclosing DatasetFilterTag. Statuses default to published only (id 4); the allowedStatuses
 * attribute replaces them by name, or with ALL for no restriction. Attribute setters run before
 * doStartTag, and release restores the status default.
 */
package com.raltetix.xweb.hibernateentities.messages;

import com.raltetix.webcomp.dataset.filter.DatasetFilterTag;
import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;
import com.raltetix.xweb.users.User;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * <code>LoggedUserMessagesFilterTag</code>
 * Add a filter for return a list of message from permission
 */
public class LoggedUserMessagesFilterTag extends TagSupport {
	private final static Logger logger_ = Logger.getLogger(LoggedUserMessagesFilterTag.class);

	/**
	 * @uml.property  name="contentAlias_"
	 */
	private String contentAlias_;

	/** This is a list of allowedStatuses
	 *  1: Draft
	 *  2: Released
	 *  3: Approved
	 *  4: Published
	 *  5: Expired
	 *
	 */
	private int[] allowedStatuses_ = (new int[] {4});

	private static final long serialVersionUID = 87986541567498652L;

	@Override
	public int doStartTag() throws JspException {
		// Nearest enclosing DatasetFilterTag, or null when the tag is not nested in one, which is
		// rejected below.
		DatasetFilterTag parentTag = (DatasetFilterTag)findAncestorWithClass(this, DatasetFilterTag.class);
		// Null when nobody is logged in; the filter then matches nothing.
		User loggedUser = (User)pageContext.getSession().getAttribute("LOGGED_USER");
		LoggedUserMessagesFilter filter;
		filter = new LoggedUserMessagesFilter(loggedUser, contentAlias_, allowedStatuses_);

		if (parentTag == null) {
			logger_.error("DatasetFilterConditionTag can only be used inside a DatasetFilterTag");
			throw new JspException("DatasetFilterConditionTag can only be used inside a DatasetFilterTag");
		}

		try {
			// A missing state bean is only logged, and the tag carries on.
			parentTag.addFilterCondition(filter);
		} catch (ComponentStateBeanNotFoundException exc) {
			logger_.error("State bean not found", exc); //$NON-NLS-1$
		}


		// The tag has no body to evaluate.
		return SKIP_BODY;
	}

	@Override
	public void release() {
		super.release();
		// Restores the published-only default so a reused instance does not keep statuses from an
		// earlier use.
		allowedStatuses_ = new int[] {4};
	}

	/**
	 * <code>getContentAlias</code>
	 *
	 * @return
	 * @uml.property  name="contentAlias_"
	 */
	public String getContentAlias() {
		return contentAlias_;
	}

	/**
	 * <code>setContentAlias</code>
	 *
	 * @param alias
	 * @uml.property  name="contentAlias_"
	 */
	public void setContentAlias(String alias) {
		contentAlias_ = alias;
	}

	/**
	 * <code>setAllowedStatuses</code>
	 *
	 * @param value
	 *            A comma separated list of values
	 * @throws JspException
	 */
	public void setAllowedStatuses(String value) throws JspException {
		// The attribute may hold an expression, so it is evaluated to a String first.
		Object result = ExpressionEvaluatorManager.evaluate("allowedStatuses",
				value, String.class, this, pageContext);
		value = (String) result;
		String[] s = value.split(",");
		// A single ALL entry, in any case and with surrounding spaces, sets statuses to null,
		// meaning every status; otherwise each comma-separated name maps to its id, e.g. "DRAFT,
		// PUBLISHED" gives {1, 4}.
		if( s.length != 1 || !s[0].trim().equalsIgnoreCase("ALL") ) {
			allowedStatuses_ = new int[s.length];
			for(int i = 0; i < s.length; i++ ) {
			String statusName = s[i].trim();
				// Names are matched case-sensitively after trimming, so "draft" throws
				// JspException like any unknown name.
				if (statusName.equals("DRAFT")) {
					allowedStatuses_[i] = 1;
				} else if (statusName.equals("RELEASED")) {
					allowedStatuses_[i] = 2;
				} else if (statusName.equals("APPROVED")) {
					allowedStatuses_[i] = 3;
				} else if (statusName.equals("PUBLISHED")) {
					allowedStatuses_[i] = 4;
				} else if (statusName.equals("EXPIRED")) {
					allowedStatuses_[i] = 5;
				} else {
					throw new JspException("Unknown content status '"
							+ statusName + "'");
				}
			}
		}
		else allowedStatuses_ = null;
	}

}
