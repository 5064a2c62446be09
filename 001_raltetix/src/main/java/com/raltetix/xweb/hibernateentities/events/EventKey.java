/*
 * Composite key of an Event, made of the event timestamp and a user id and compared by value. Its
 * hash is computed on first use and then cached.
 */
package com.raltetix.xweb.hibernateentities.events;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class EventKey implements Serializable
{
   private static final long serialVersionUID = 4798031083640572231L;
	
	/**
	 * The setters do not clear this cache, so both fields should be set before hashCode is first
	 * called, or the cached value will not match the current fields.
	 */
	private volatile int hashValue = 0;
	private Timestamp eventTime;
	private String userId;
	
	public EventKey()
	{
	}

	public EventKey(Timestamp eventTime, String userId) 
	{
		this.setEventTime(eventTime);
		this.setUserId(userId);
	}
	
	public Date getEventTime()
	{
		return this.eventTime;
	}
	
	public void setEventTime(Timestamp eventTime)
	{
		this.eventTime = eventTime;
	}

	public String getUserId()
	{
		return this.userId;
	}
	
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public boolean equals(Object rhs)
	{
		if(rhs == null)
			return false;
		if(!(rhs instanceof EventKey))
			return false;
		EventKey that = (EventKey) rhs;
		// A key with a null time or null user id equals no key, not even itself.
		if(this.getEventTime() == null || that.getEventTime() == null)
			return false;
		if(!this.getEventTime().equals(that.getEventTime()))
			return false;
		if(this.getUserId() == null || that.getUserId() == null)
			return false;
		if(!this.getUserId().equals(that.getUserId()))
			return false;
		return true;
	}
	
	public int hashCode()
	{
		if(this.hashValue == 0)
		{
			// With both fields null the result is 17*37 = 629, then 629*37 = 23273; otherwise the
			// hashes of the timestamp and the user id are mixed in the same way.
			int result = 17;
			int dateValue = this.getEventTime() == null ? 0 : this.getEventTime().hashCode();
			result = result * 37 + dateValue;
			int userValue = this.getUserId() == null ? 0 : this.getUserId().hashCode();
			result = result * 37 + userValue;
			this.hashValue = result;
		}
		return this.hashValue;
	}
}
