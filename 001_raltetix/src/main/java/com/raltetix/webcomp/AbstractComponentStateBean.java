/*
 * Base of the per-component state held in the session: an id, plus reading and writing of any
 * property by name through ObjectUtils, so tags can copy request parameters into a subclass
 * without knowing its type.
 */
package com.raltetix.webcomp;

import com.raltetix.webcomp.exceptions.ComponentStateBeanPropertyNotFoundException;
import com.raltetix.webcomp.utils.ObjectUtils;

import java.io.Serializable;

/**
 * State of a component, kept in the session's StateBeansManager under the component id.
 */
public abstract class AbstractComponentStateBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 6380296432563417417L;

	private String id_;

	public String getId() {
		return id_;
	}

	public void setId(String id) {
		id_ = id;
	}

	public Object getProperty(String name) throws ComponentStateBeanPropertyNotFoundException {
		try {
			return ObjectUtils.getProperty(name, this);
		} catch (Exception e) {
			// Any failure, whatever its cause, becomes ComponentStateBeanPropertyNotFoundException
			// with the original as cause; before setId, the message shows null as the id.
			throw new ComponentStateBeanPropertyNotFoundException("Cannot read property " + name + " of " + id_, e);
		}
	}

	/**
	 * Sets a property from a request parameter "&lt;id&gt;.&lt;name&gt;".
	 */
	public void setProperty(String name, String value) throws ComponentStateBeanPropertyNotFoundException {
		try {
			ObjectUtils.setProperty(name, this, value);
		} catch (Exception e) {
			throw new ComponentStateBeanPropertyNotFoundException("Cannot set property " + name + " of " + id_, e);
		}
	}
}
