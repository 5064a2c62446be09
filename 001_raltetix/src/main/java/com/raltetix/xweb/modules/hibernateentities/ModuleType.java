/*
 * A serializable bean for a module type, with an int id and a description. The no-argument
 * constructor leaves id 0 and the description null.
 */
package com.raltetix.xweb.modules.hibernateentities;

import java.io.Serializable;

/**
 * Kind of module (SYSTEM, CMS, CUSTOM...). Ids are assigned, not generated.
 */
public class ModuleType implements Serializable {

	private static final long serialVersionUID = 3180419207853296371L;
	private int id_;
	private String description_;

	public ModuleType() {
	}

	/**
	 * Builds one with only its id set.
	 */
	public ModuleType(int id) {
		id_ = id;
	}

	public int getId() {
		return id_;
	}

	public void setId(int id) {
		id_ = id;
	}

	public String getDescription() {
		return description_;
	}

	public void setDescription(String description) {
		description_ = description;
	}
}
