/*
 * Starts one remote monitor for each <application> element, keyed by that element's name
 * attribute. It publishes the map as a servlet-context attribute named after the initializer
 * element's own name attribute. A single instance is reached through a synchronized getInstance
 * and cannot be cloned. terminate removes the attribute and terminates each monitor in the map.
 */
package com.raltetix.xweb.initialization.initializers;

import com.raltetix.fpm.jmx.monitor.RemoteApplicationMonitor;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.initialization.Initializable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RemoteApplicationMonitorsInitializer
    implements Initializable
{
  private static final Logger logger_ = Logger.getLogger(RemoteApplicationMonitorsInitializer.class);

  private static RemoteApplicationMonitorsInitializer instance;
  private String componentName_;

  public static synchronized RemoteApplicationMonitorsInitializer getInstance()
  {
    if (instance == null)
    {
      instance = new RemoteApplicationMonitorsInitializer();
    }

    return instance;
  }

  /**
   * Throwing here keeps copies of the single instance from being made through clone.
   */
  @Override
  public Object clone()
  throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  /**
   * The same map object is published to the servlet context and returned by getRemoteMonitors, so
   * later changes show through both.
   */
  private Map<String, RemoteApplicationMonitor> remoteMonitorMap_ = new HashMap<String, RemoteApplicationMonitor>();

  private RemoteApplicationMonitorsInitializer()
  {
  }

  public void init(Element element, ServletContext servletContext)
      throws ConfigurationException
  {
    // DOM getAttribute returns an empty string when name is missing, and that string then becomes
    // the attribute key.
    componentName_ = element.getAttribute("name");

    // Matches application elements at any depth below the initializer element.
    NodeList applicationsNodeList = element.getElementsByTagName("application");
    for (int i = 0; i < applicationsNodeList.getLength(); i++)
    {
      Element domainNode = (Element)applicationsNodeList.item(i);
      String name = domainNode.getAttribute("name");
      String host = domainNode.getAttribute("host");
      // A missing or non-numeric port throws NumberFormatException and ends init before the map is
      // published; monitors already started stay in the map.
      int port = new Integer(domainNode.getAttribute("port"));
      String userId = domainNode.getAttribute("userId");
      String password = domainNode.getAttribute("password");
      String domain = domainNode.getAttribute("domain");

      logger_.info("Initializing remote monitor for '" + name + "' domain.");

      RemoteApplicationMonitor applicationMonitor = new RemoteApplicationMonitor(host, port, userId, password, domain);
      applicationMonitor.start();

      // A repeated application name replaces the earlier map entry.
      remoteMonitorMap_.put(name, applicationMonitor);
    }

    servletContext.setAttribute(componentName_, remoteMonitorMap_);
  }

  public void terminate(ServletContext context)
      throws Exception
  {
    // The attribute is removed before the monitors are terminated, so context lookups stop finding
    // them first.
    context.removeAttribute(componentName_);

    for (Iterator entries = remoteMonitorMap_.entrySet().iterator(); entries.hasNext();)
    {
      Map.Entry entry = (Map.Entry)entries.next();

      /*
      * disconnect from the remote application
      * */
      logger_.info("Disconnecting from remote application '" + entry.getKey() + "'");

      RemoteApplicationMonitor monitor = (RemoteApplicationMonitor)entry.getValue();
      monitor.terminate();
    }
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<String, RemoteApplicationMonitor> getRemoteMonitors() {
    return remoteMonitorMap_;
  }
}
