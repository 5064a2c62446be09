/*
 * Hands out sequential tracking ids from one shared instance, optionally kept within a configured
 * range. init picks the host-config entry whose hostname matches the local host, reads the
 * anonymous tracking user name and the optional id range, and then seeds the counter from the
 * highest TRACKING_ID already in TB_TRACKING within that range. getNextId only increments that
 * counter, so init (or setCounter) must run first for ids to continue past the stored ones.
 */
package com.raltetix.xweb.entities;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.initialization.Initializable;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TrackingIdGenerator implements Initializable
{
	private static TrackingIdGenerator	instance_;

	/**
	 * Creates the instance on the first call; init's getInstance() calls return this same object,
	 * so the bounds it sets land on the fields used by the query.
	 */
	public static TrackingIdGenerator getInstance()
	{
		if (instance_ == null)
			instance_ = new TrackingIdGenerator();
		return instance_;
	}

	private static final Logger	logger_ = Logger.getLogger(TrackingIdGenerator.class);
	private long			nextId_;
	private String			anonymousUserName_;

	/* Optional range to limit tracking ids */
	private long			lowerBound_ = 0;
	private long			upperBound_ = 0;

	private TrackingIdGenerator()
	{
	}

	/**
	 * An upperBound_ of 0 means no limit; with upperBound_ 100 and nextId_ 99 this returns 100,
	 * and the next call throws.
	 */
	public synchronized long getNextId(Connection conn) throws SQLException
	{
		if (nextId_ == upperBound_ && upperBound_ > 0)
			throw new SQLException("Tracking id range exhausted");

		++nextId_;

		return nextId_;
	}

	public String getTrackingUserName()
	{
		return anonymousUserName_;
	}

	/**
	 * Overrides the seed: after setCounter(50) the next id is 51.
	 */
	public void setCounter(long value)
	{
		nextId_ = value;
	}

	public void init(Element element, ServletContext context) throws ConfigurationException
	{
		logger_.info("initializing tracking id generator");
		String myHost = "";
      
		//The host config is chosen according to the local hostname
		InetAddress addr;
		try
		{
			addr = InetAddress.getLocalHost();
		}
		catch (UnknownHostException exc)
		{
			throw new ConfigurationException(exc);
		}
		myHost = addr.getHostName();

		NodeList nlHost = element.getElementsByTagName("host-config");
		Element trackingConfigElement = null;
		if (nlHost == null)
		{
			logger_.debug("tracking-config tag not found in config file");
			return;
		}
		
		// With no host-config children the element itself is the configuration; with several
		// matching entries the last one wins.
		if (nlHost.getLength()!=0)
		{
			for (int x = 0; x < nlHost.getLength(); x++)
			{
				Element tempEl = (Element) nlHost.item(x);
				String hostName = tempEl.getAttribute("hostname");
		        
				if (hostName.equalsIgnoreCase(myHost))
				{
					trackingConfigElement = tempEl;
				}
			}
		}
		else 
		{
			trackingConfigElement = element;
		}

		if (trackingConfigElement == null)
			throw new ConfigurationException(new Exception("No host-config entry matches host " + myHost));

		/* Getting anonymous account name */
		Element e = (Element)trackingConfigElement.getElementsByTagName("allowAnonymousTracking").item(0);
		// Any failure reading the name is ignored, leaving anonymousUserName_ as it was.
		try
		{
			if (e != null)
				anonymousUserName_ = XMLConfigurator.getParam(e, "name");
		}
		catch (Exception ex)
		{
		}

		/* Set optional tracking id range */
		Element rangeConfig = (Element)trackingConfigElement.getElementsByTagName("id-range").item(0);
		if (rangeConfig != null)
		{
			// Both bounds default to "0" and are parsed as int, so non-numeric text throws
			// NumberFormatException out of init.
			int lowerBound = Integer.parseInt(XMLConfigurator.getParam(trackingConfigElement, "lower-bound", "0"));
			getInstance().setLowerBound(lowerBound);
			int upperBound = Integer.parseInt(XMLConfigurator.getParam(trackingConfigElement, "upper-bound", "0"));
			getInstance().setUpperBound(upperBound);
		}

		/* Fetching last tracking id in order to initialize */
		String sql = "SELECT MAX(TRACKING_ID) FROM TB_TRACKING";
		// For bounds 1000 and 2000 the query becomes "... WHERE TRACKING_ID >= 1000 AND
		// TRACKING_ID <= 2000"; with no upper bound only the lower limit applies.
		sql += " WHERE TRACKING_ID >= " + lowerBound_;
		if(upperBound_ > 0 )
		{
			sql += " AND TRACKING_ID <= " + upperBound_;
		}

		logger_.debug(sql);

		try
		{
			Connection conn = DataSourcesManager.getInstance().getConnection();

			try
			{
				Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery(sql);
				if (!rs.next())
					throw new SQLException("");

				String nextIdString = rs.getString(1);
				// MAX is null when no row falls in the range, so the counter starts one below the
				// lower bound: lower bound 1000 gives 999, making 1000 the first id.
				if (nextIdString == null)
					nextId_ = lowerBound_ - 1;
				else
					nextId_ = Long.parseLong(nextIdString);
			}
			finally
			{
				// Closed in finally so a failed query still releases the connection; SQL and
				// naming failures surface as ConfigurationException.
				conn.close();
			}     
		}
		catch (SQLException exc)
		{
			throw new ConfigurationException(exc);
		}
		catch (NamingException exc)
		{
			throw new ConfigurationException(exc);
		}  

	}   

	/**
	 * Nothing to release, since init closes its connection itself.
	 */
	public void terminate(ServletContext context) throws Exception
	{
	}

	public long getLowerBound()
	{
		return lowerBound_;
	}

	public long getUpperBound()
	{
		return upperBound_;
	}

	public void setLowerBound(long lowerBound)
	{
		lowerBound_ = lowerBound;
	}

	public void setUpperBound(long upperBound)
	{
		upperBound_ = upperBound;
	}
}
