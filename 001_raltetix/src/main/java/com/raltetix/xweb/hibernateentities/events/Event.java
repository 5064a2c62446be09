/*
 * Records an event of a numeric type with a description, keyed by the time it occurred and the id
 * of the user involved.
 */
package com.raltetix.xweb.hibernateentities.events;

import java.sql.Timestamp;
import java.util.Date;

public class Event 
{
	private EventKey id_;
	private int typeId_;
	private String description_;
		
	public Event()
	{
		
	}
	/**
	 * The key takes the current time in milliseconds, so two events for one user in the same
	 * millisecond get equal keys.
	 */
	public Event(String userId, int typeId, String description) 
	{
		id_ = new EventKey(new Timestamp((new Date()).getTime()), userId);
		description_ = description;
		typeId_ = typeId;
	}
	
	public String getDescription()
	{
		return description_;
	}
	
	public void setDescription(String description) 
	{
		description_ = description;
	}
	
	public EventKey getId()
	{
		return id_;
	}
	
	public void setId(EventKey id) 
	{
		id_ = id;
	}	
	
	public int getTypeId()
	{
		return typeId_;
	}
	
	public void setTypeId(int typeId) 
	{
		typeId_ = typeId;
	}	
}
