package com.raltetix.webcomp;

import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;
import com.raltetix.webcomp.exceptions.ComponentStateBeanPropertyNotFoundException;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
 * Base of stateful component tags: session state bean by tag id, set by request parameters "&lt;id&gt;.&lt;property&gt;".
 */
public abstract class AbstractUIComponentTag extends BodyTagSupport {

	private static final long serialVersionUID = -3263557513767302434L;
	private static final Logger logger_ = Logger.getLogger(AbstractUIComponentTag.class);

	private AbstractComponentStateBean stateBean_;
	private StateBeanLocator locator_;
	private boolean stateBeanNew_;

	/**
	 * Creates the state bean when the session holds none for the tag id.
	 */
	public abstract AbstractComponentStateBean initializeState() throws JspException;

	/**
	 * Resolves the attribute values; called first on every start of the tag.
	 */
	protected void evaluateExpressions() throws Exception {
	}

	public int doStartTag() throws JspException {
		bodyContent = null;
		try {
			evaluateExpressions();
		} catch (JspException e) {
			throw e;
		} catch (Exception e) {
			throw new JspException(e);
		}
		locator_ = new StateBeanLocator(getId());
		StateBeansManager manager = StateBeansManager.getInstance(pageContext.getSession());
		stateBean_ = manager.getStateBean(locator_);
		stateBeanNew_ = stateBean_ == null;
		if (stateBeanNew_) {
			stateBean_ = initializeState();
			stateBean_.setId(getId());
			manager.put(stateBean_);
		}
		ServletRequest request = pageContext.getRequest();
		String prefix = getId() + ".";
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.startsWith(prefix)) {
				try {
					stateBean_.setProperty(name.substring(prefix.length()), request.getParameter(name));
				} catch (ComponentStateBeanPropertyNotFoundException e) {
					logger_.warn("Request parameter " + name + " ignored", e);
				}
			}
		}
		pageContext.setAttribute(getId(), stateBean_);
		return doStartTag(stateBean_);
	}

	public int doStartTag(AbstractComponentStateBean stateBean) throws JspException {
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		try {
			if (bodyContent != null)
				bodyContent.writeOut(getPreviousOut());
		} catch (IOException e) {
			throw new JspException(e);
		}
		int result = doEndTag(stateBean_);
		releaseState();
		return result;
	}

	public int doEndTag(AbstractComponentStateBean stateBean) throws JspException {
		return EVAL_PAGE;
	}

	public AbstractComponentStateBean getStateBean() throws ComponentStateBeanNotFoundException {
		if (stateBean_ == null)
			throw new ComponentStateBeanNotFoundException("State bean of " + getId() + " not found");
		return stateBean_;
	}

	public StateBeanLocator getLocator() {
		return locator_;
	}

	/**
	 * Tells whether initializeState created the state bean in this start of the tag.
	 */
	public boolean isStateBeanNew() {
		return stateBeanNew_;
	}

	/**
	 * Forgets the state of the current use of the tag.
	 */
	protected void releaseState() {
		stateBean_ = null;
		locator_ = null;
		stateBeanNew_ = false;
	}

	public void release() {
		super.release();
		releaseState();
	}
}
