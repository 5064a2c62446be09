/*
 * Serializable descriptor of a group category holding a numeric id, a description and the URL of
 * its admin page, with no validation or logic.
 */
package com.raltetix.xweb.hibernateentities.groups;

import java.io.Serializable;

public class GroupType implements Serializable 
{
   private static final long serialVersionUID = 12334086450L;
	private int id_;
	private String description_;
	private String adminPageUrl_;
	
	public String getDescription()
	{
		return description_;
	}
	
	public void setDescription(String description) 
	{
		description_ = description;
	}
	
	public int getId()
	{
		return id_;
	}
	
	public void setId(int id) 
	{
		id_ = id;
	}
	
	public String getAdminPageUrl() 
	{
		return adminPageUrl_;
	}
	
	public void setAdminPageUrl(String adminPageUrl) 
	{
		adminPageUrl_ = adminPageUrl;
	}
}
