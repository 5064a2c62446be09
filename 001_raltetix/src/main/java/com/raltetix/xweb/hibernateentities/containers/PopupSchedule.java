/*
 * Popup form of a container schedule that adds height, width, left, top, timer and view-count
 * values to the inherited fields. These are plain long properties with no range checks, so zero or
 * negative values are stored as given.
 */
package com.raltetix.xweb.hibernateentities.containers;

public class PopupSchedule extends ContainerSchedule 
{
   private static final long serialVersionUID = -9193847484960928225L;

	private long height_;
	private long width_;
	private long left_;
	private long top_;
	private long timer_;
	private long viewTimes_;
	
	public long getHeight()
	{
		return height_;
	}
	
	public void setHeight(long height)
	{
		height_ = height;
	}
		
	public long getLeft()
	{
		return left_;
	}
	
	public void setLeft(long left) 
	{
		left_ = left;
	}
	
	public long getTimer()
	{
		return timer_;
	}
	
	public void setTimer(long timer) 
	{
		timer_ = timer;
	}
	
	public long getTop()
	{
		return top_;
	}
	
	public void setTop(long top) 
	{
		top_ = top;
	}
	
	public long getViewTimes()
	{
		return viewTimes_;
	}
	
	public void setViewTimes(long viewTimes) 
	{
		viewTimes_ = viewTimes;
	}
	
	public long getWidth()
	{
		return width_;
	}
	
	public void setWidth(long width)
	{
		width_ = width;
	}
}
