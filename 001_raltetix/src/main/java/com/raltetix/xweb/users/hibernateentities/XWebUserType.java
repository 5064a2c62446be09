/*
 * Pairs a type id with a class name as plain strings, with no behaviour beyond getting and setting
 * them; HibernateUser holds one in its type field.
 */
package com.raltetix.xweb.users.hibernateentities;

import java.io.Serializable;

public class XWebUserType implements Serializable {

	
	private static final long serialVersionUID = 2484237377455338259L;
	private String id_;
	private String className_;
	
	public XWebUserType() {
	}
	
	public XWebUserType(String id, String className) {
		id_=id;
		className_=className;
	}

	public String getClassName() {
		return className_;
	}
	public void setClassName(String className) {
		className_ = className;
	}
	public String getId() {
		return id_;
	}
	public void setId(String id) {
		id_ = id;
	}
	
	
}
