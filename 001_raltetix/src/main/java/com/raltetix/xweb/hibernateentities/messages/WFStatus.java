/*
 * A workflow status made of a numeric id and an optional description; the int constants are ids,
 * and DESCRIPTIONS is indexed by id, with slot 0 holding "NONE".
 */
package com.raltetix.xweb.hibernateentities.messages;

import java.io.Serializable;

public class WFStatus implements Serializable {
	
	private static final long serialVersionUID = 425441515436906787L;
	
	public static final String DESCRIPTIONS[] = {
		"NONE", "DRAFT", "RELEASED", "APPROVED", "PUBLISHED", "EXPIRED"
	};
	
	public static final int DRAFT = 1;
	public static final int RELEASED = 2;
	public static final int APPROVED = 3;
	public static final int PUBLISHED = 4;
	public static final int EXPIRED = 5;	
	
	public WFStatus()
	{}
	
	public WFStatus(int id)
	{
		super();
		this.id_ = id;		
	}
	
	private int id_;
	private String description_;
	public String getDescription() {
		return description_;
	}
	public void setDescription(String description) {
		this.description_ = description;
	}
	public int getId() {
		return id_;
	}
	public void setId(int id) {
		this.id_ = id;
	}
	
	@Override
	public String toString(){
		if (getDescription() != null) {
			return getDescription();
		}
		// With no description, the id picks the name, so id 4 gives "PUBLISHED"; an id outside 0–5
		// throws ArrayIndexOutOfBoundsException.
		return DESCRIPTIONS[getId()];
	}
	
}
