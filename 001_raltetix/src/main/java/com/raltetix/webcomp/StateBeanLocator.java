package com.raltetix.webcomp;

import java.io.Serializable;

/**
 * Locates a component's state bean in the session; its text form is the component id.
 */
public class StateBeanLocator implements Serializable {

	private static final long serialVersionUID = -1404848211860963541L;

	private String id_;

	public StateBeanLocator(String id) {
		id_ = id;
	}

	public String getId() {
		return id_;
	}

	public String toString() {
		return id_;
	}
}
