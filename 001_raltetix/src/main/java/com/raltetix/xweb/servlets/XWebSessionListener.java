/*
 * Keeps one TrackingInfo object per HTTP session. When the container creates a session, a new
 * TrackingInfo is stored in it under "TRACKING_INFO". When a TrackingInfo value is removed from a
 * session, including the unbinding that happens when a session is invalidated, it is written to
 * the database over a connection from DataSourcesManager. Both handlers log exceptions instead of
 * passing them to the container, and both close their connection in a finally block.
 */
package com.raltetix.xweb.servlets;

import com.raltetix.xweb.entities.TrackingInfo;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class XWebSessionListener implements HttpSessionListener,
		HttpSessionAttributeListener
{

	private static final Logger logger_ = Logger
			.getLogger(XWebSessionListener.class.getName());

	public XWebSessionListener()
	{
	}

	// ///////////// SESSION LISTENER
	// METHODS///////////////////////////////

	public void sessionCreated(HttpSessionEvent se)
	{
		// conn starts as null, so the finally block closes a connection only if one was obtained.
		Connection conn = null;
		try
		{
			conn = DataSourcesManager.getInstance().getConnection();
			String sessionID = se.getSession().getId();
			logger_.debug("sessionCreated : " + sessionID);
			TrackingInfo tri = new TrackingInfo(sessionID);
			se.getSession().setAttribute("TRACKING_INFO", tri);
			logger_.debug("Set TrackingInfo in session: " + sessionID);
		} catch (Exception e)
		{
			logger_.error("Error creating tracking info", e);
		} finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} catch (SQLException e)
			{
			}
		}
	}

	public void sessionDestroyed(HttpSessionEvent se)
	{
	}

	// ///////////// END SESSION LISTENER
	// METHODS///////////////////////

	// ///////////// SESSION ATTRIBUTE LISTENER
	// METHODS/////////////////////

	public void attributeReplaced(HttpSessionBindingEvent sbe)
	{

	}

	public void attributeAdded(HttpSessionBindingEvent sbe)
	{
	}

	public void attributeRemoved(HttpSessionBindingEvent sbe)
	{
		Connection conn = null;
		logger_.debug("removing attribute: " + sbe.getName() + " - "
				+ sbe.getValue());
		try
		{
			// For a removal event, getValue() returns the value that was removed; values of any
			// other type are only logged.
			Object obj = sbe.getValue();
			if (obj instanceof TrackingInfo)
			{
				conn = DataSourcesManager.getInstance().getConnection();
				((TrackingInfo) obj).saveToDB(conn);
			}
		} catch (Exception e)
		{
			logger_.error("Error saving tracking info", e);
		} finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} catch (SQLException e)
			{
				// A close failure is logged and not rethrown, so the listener never raises an
				// error to the container.
				logger_.fatal("Unable to close connection");
			}
		}

	}
}
