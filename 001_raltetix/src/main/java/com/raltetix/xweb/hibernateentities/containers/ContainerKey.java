/*
 * Composite key of a Container, built from a name and a type, compared by value, with a cached
 * hash that the setters clear.
 */
package com.raltetix.xweb.hibernateentities.containers;

import java.io.Serializable;

public class ContainerKey implements Serializable
{
   private static final long serialVersionUID = 4798031083640572231L;
	/**
	 * Zero means the hash is not computed yet; both setters reset it so the next hashCode reflects
	 * the new fields.
	 */
	private volatile int hashValue = 0;
	private String name;
	private String type;
	
	public ContainerKey()
	{
	}
	public ContainerKey(String name, String type)
	{
		this.setType(type);
		this.setName(name);
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.hashValue = 0;
		this.name = name;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public void setType(String type)
	{
		this.hashValue = 0;
		this.type = type;
	}
	
	public boolean equals(Object rhs)
	{
		if(rhs == null)
			return false;
		if(!(rhs instanceof ContainerKey))
			return false;
		ContainerKey that = (ContainerKey) rhs;
		// A key with a null name or type equals no key, not even itself.
		if(this.getName() == null || that.getName() == null)
			return false;
		if(!this.getName().equals(that.getName()))
			return false;
		if(this.getType() == null || that.getType() == null)
			return false;
		if(!this.getType().equals(that.getType()))
			return false;
		return true;
	}
	
	public int hashCode()
	{
		if(this.hashValue == 0)
		{
			// For example, with both fields null the result is 17*37 = 629, then 629*37 = 23273.
			int result = 17;
			int nameValue = this.getName() == null ? 0 : this.getName().hashCode();
			result = result * 37 + nameValue;
			int typeValue = this.getType() == null ? 0 : this.getType().hashCode();
			result = result * 37 + typeValue;
			this.hashValue = result;
		}
		return this.hashValue;
	}
}
