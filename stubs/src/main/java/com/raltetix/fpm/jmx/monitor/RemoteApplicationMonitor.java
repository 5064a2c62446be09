/*
 * Stand-in for com.raltetix.fpm.jmx.monitor.RemoteApplicationMonitor, a class of another product
 * of the same maker that is not in this tree. Only the members RemoteApplicationMonitorsInitializer
 * calls: a thread that connects to the application's JMX agent
 * (service:jmx:rmi:///jndi/rmi://host:port/jmxrmi) with the JDK's JMX remote client, checks the
 * connection periodically, reconnects when it is lost, and closes it on terminate.
 */
package com.raltetix.fpm.jmx.monitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class RemoteApplicationMonitor extends Thread {
	private static final Logger logger_ = Logger.getLogger(RemoteApplicationMonitor.class);
	private static final long CHECK_INTERVAL = 10000;

	private String host_;
	private int port_;
	private String user_;
	private String password_;
	private String domain_;
	private volatile boolean running_ = true;
	private volatile JMXConnector connector_;

	public RemoteApplicationMonitor(String host, int port, String user, String password, String domain) {
		super("RemoteApplicationMonitor " + host + ":" + port);
		setDaemon(true);
		host_ = host;
		port_ = port;
		user_ = user;
		password_ = password;
		domain_ = domain;
	}

	public void run() {
		while (running_) {
			try {
				if (connector_ == null) {
					connect();
				}
				connector_.getMBeanServerConnection().getMBeanCount();
			} catch (Exception e) {
				logger_.warn("Remote application " + host_ + ":" + port_ + " not reachable: " + e.getMessage());
				close();
			}
			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
		close();
	}

	private void connect() throws Exception {
		Map<String, Object> env = new HashMap<String, Object>();
		if (user_ != null && user_.length() > 0) {
			env.put(JMXConnector.CREDENTIALS, new String[] { user_, password_ });
		}
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host_ + ":" + port_ + "/jmxrmi");
		connector_ = JMXConnectorFactory.connect(url, env);
		MBeanServerConnection connection = connector_.getMBeanServerConnection();
		String domainInfo = "";
		if (domain_ != null && domain_.length() > 0) {
			domainInfo = ", " + connection.queryNames(new ObjectName(domain_ + ":*"), null).size() + " MBeans in domain '" + domain_ + "'";
		}
		logger_.info("Connected to remote application " + host_ + ":" + port_ + domainInfo);
	}

	private synchronized void close() {
		if (connector_ != null) {
			try {
				connector_.close();
			} catch (IOException e) {
				logger_.debug("Error closing the connection to " + host_ + ":" + port_, e);
			}
			connector_ = null;
			logger_.info("Disconnected from remote application " + host_ + ":" + port_);
		}
	}

	/**
	 * Stops monitoring and closes the connection
	 */
	public void terminate() {
		running_ = false;
		interrupt();
		try {
			join(CHECK_INTERVAL);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		close();
	}
}
