package com.raltetix.webcomp.commands.form;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.utils.ObjectUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * State of a form input: its text, its value converted by the subclass (here the first text) and its error.
 */
public abstract class AbstractInputStateBean extends AbstractComponentStateBean {

	private static final long serialVersionUID = -5560931580223066071L;

	private String[] values_ = new String[0];
	private Object objectValue_;
	private String error_;

	protected Object convert(String[] values) throws Exception {
		return values.length > 0 ? values[0] : null;
	}

	protected String[] format(Object value) {
		return ObjectUtils.toStringArray(value);
	}

	/**
	 * Sets the value the input starts with.
	 */
	public void setObjectValue(Object value) {
		objectValue_ = value;
		values_ = format(value);
	}

	public Object getObjectValue() {
		return objectValue_;
	}

	/**
	 * Takes the submitted texts (null for none) and tells whether they converted; if not, the error is set.
	 */
	public boolean submit(String[] values) {
		values_ = values == null ? new String[0] : values;
		try {
			objectValue_ = convert(values_);
			return true;
		} catch (Exception e) {
			objectValue_ = null;
			setError(e);
			return false;
		}
	}

	public String getValue() {
		return values_.length > 0 ? values_[0] : "";
	}

	public String[] getValues() {
		return values_;
	}

	public boolean isSelected(String value) {
		return ArrayUtils.contains(values_, value);
	}

	public String getError() {
		return error_;
	}

	public void setError(String error) {
		error_ = error;
	}

	public void setError(Throwable error) {
		error_ = messageOf(error);
	}

	/** the message an error shows: its localized message, else its description */
	static String messageOf(Throwable error) {
		return error == null ? null : (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.toString());
	}
}
