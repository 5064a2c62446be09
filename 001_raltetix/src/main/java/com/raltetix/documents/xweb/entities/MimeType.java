/*
 * Serializable pair of a type string and its description, referenced by DocumentVersion. The
 * no-argument constructor leaves both fields null for the setters to fill.
 */
package com.raltetix.documents.xweb.entities;

import java.io.Serializable;

public class MimeType implements Serializable{
	private static final long serialVersionUID = 34530;


	private String type_;
	private String description_;
	
	public MimeType() {}
	
	public MimeType(String type, String description) {
		this.type_ = type;
		this.description_ = description;
	}
	
	public String getType() {
		return type_;
	}
	public void setType(String type) {
		this.type_ = type;
	}
	
	public String getDescription() {
		return description_;
	}
	public void setDescription(String description) {
		this.description_ = description;
	}
	
	
	
	


}
