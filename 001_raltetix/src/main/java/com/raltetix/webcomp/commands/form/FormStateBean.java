package com.raltetix.webcomp.commands.form;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State of a form: its inputs by id, the page that rendered it (referrer) and the form-level error.
 */
public class FormStateBean extends AbstractComponentStateBean {

	private static final long serialVersionUID = -4540153367524751340L;

	private Map<String, AbstractComponentStateBean> components_ = new LinkedHashMap<String, AbstractComponentStateBean>();
	private String referrer_;
	private String error_;
	private boolean postback_;

	public AbstractComponentStateBean getComponent(String id) throws ComponentStateBeanNotFoundException {
		AbstractComponentStateBean component = components_.get(id);
		if (component == null)
			throw new ComponentStateBeanNotFoundException("Form " + getId() + " has no component " + id);
		return component;
	}

	public void addComponent(AbstractComponentStateBean component) {
		components_.put(component.getId(), component);
	}

	public Collection<AbstractComponentStateBean> getComponents() {
		return components_.values();
	}

	/**
	 * The context relative url of the page that rendered the form.
	 */
	public String getReferrer() {
		return referrer_;
	}

	public void setReferrer(String referrer) {
		referrer_ = referrer;
	}

	public String getError() {
		return error_;
	}

	public void setError(String error) {
		error_ = error;
	}

	public void setError(Throwable error) {
		error_ = AbstractInputStateBean.messageOf(error);
	}

	/**
	 * Clears the form error and the errors of its inputs.
	 */
	public void clearErrors() {
		error_ = null;
		for (Iterator<AbstractComponentStateBean> i = components_.values().iterator(); i.hasNext();) {
			AbstractComponentStateBean component = i.next();
			if (component instanceof AbstractInputStateBean)
				((AbstractInputStateBean) component).setError((String) null);
		}
	}

	/**
	 * Tells whether the form was submitted since last rendered; if not, rendering restarts its inputs from the page.
	 */
	public boolean isPostback() {
		return postback_;
	}

	public void setPostback(boolean postback) {
		postback_ = postback;
	}
}
