/*
 * Checks that the web application opens a JMX connection when its context starts and drops it when
 * the context stops. The connection goes to a platform MBean server that this test exports over
 * RMI. The test starts a registry and a connector server on port 19099, then restarts the context
 * so that it starts up with them already listening. It then polls the connector server's
 * connection count. The finally block restarts the context if needed and tears down the connector
 * and the registry.
 */
package com.raltetix.xweb.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import com.raltetix.test.XWebServer;

public class RemoteMonitorsTest {

	/**
	 * Polls at most 150 times, 100 ms apart, about 15 seconds, because connecting and
	 * disconnecting happen in the background. The assertion after the loop reports the real count
	 * if the wait ran out.
	 */
	private void waitForConnections(JMXConnectorServer server, int count) throws Exception {
		for (int i = 0; i < 150 && server.getConnectionIds().length != count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, server.getConnectionIds().length);
	}

	@Test
	public void monitorsConnectWithTheWebappAndDisconnectWhenItStops() throws Exception {
		Registry registry = LocateRegistry.createRegistry(19099);
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:19099/jmxrmi"), null,
				ManagementFactory.getPlatformMBeanServer());
		server.start();
		try {
			XWebServer.start();
			// Stopping and starting the context after XWebServer.start makes its start-up run
			// again with the connector server already listening.
			XWebServer.context().stop();
			XWebServer.context().start();
			assertNotNull(XWebServer.context().getServletContext().getAttribute("remoteMonitors"));
			waitForConnections(server, 1);
			XWebServer.context().stop();
			waitForConnections(server, 0);
			XWebServer.context().start();
		} finally {
			// Leaves the shared context running even when an assertion failed while it was
			// stopped.
			if (!XWebServer.context().isAvailable() || XWebServer.context().isStopped()) {
				XWebServer.context().start();
			}
			server.stop();
			// Unexporting with force true stops the registry at once, even with calls in progress.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
