/*
 * Serializable bean describing a named set of resources: a URL prefix, a description, a flag for
 * whether constraints apply, and the set of groups attached to it. contains tests a resource path
 * by prefix only.
 */
package com.raltetix.xweb.auth;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ResourceCollection implements Serializable {
	
	private static final long serialVersionUID = 757444101230L;

	private String name_;
	
	private String description_;
	
	private String urlPattern_;
	
	private boolean constraintsEnabled_;
	
	private Set groups_ = new HashSet();
	
	public ResourceCollection() {
	}
	
	public ResourceCollection(String name, String description, String urlPattern, boolean constraintsEnabled) {
		name_ = name;
		description_ = description;
		urlPattern_ = urlPattern;
		constraintsEnabled_ = constraintsEnabled;
	}
	
	public String getDescription() {
		return description_;
	}

	public void setDescription(String description) {
		description_ = description;
	}

	/**
	 * Returns the held set itself, so changes made by the caller alter this collection.
	 */
	public Set getGroups() {
		return groups_;
	}

	public void setGroups(Set groups) {
		groups_ = groups;
	}

	public String getName() {
		return name_;
	}

	public void setName(String name) {
		name_ = name;
	}

	public String getUrlPattern() {
		return urlPattern_;
	}

	public void setUrlPattern(String urlPattern) {
		urlPattern_ = urlPattern;
	}

	public boolean isConstraintsEnabled() {
		return constraintsEnabled_;
	}

	public void setConstraintsEnabled(boolean constraintsEnabled) {
		constraintsEnabled_ = constraintsEnabled;
	}
	
	/**
	 * Plain prefix match: with urlPattern /admin, both /admin/users.xwb and /administration.xwb
	 * match, while /Admin does not.
	 */
	public boolean contains(String resource) {
		return resource.startsWith(urlPattern_);
	}
}
