package com.raltetix.xweb.initialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

/**
 * The start of the web application: reads the start configuration file named by the context
 * parameter <code>xweb-config</code> and initializes its components in document order,
 * terminating them in reverse order at the end. Each &lt;component class="..."&gt; element
 * is handed to the component's init. At the end of each request it closes the data sources
 * that the request's thread opened through DataSourcesManager.getLocalInstance().
 */
public class XWebInitializationListener implements ServletContextListener, ServletRequestListener {
	private static final Logger logger_ = Logger.getLogger(XWebInitializationListener.class);
	public static final String CONFIG_PARAM = "xweb-config";

	private LinkedList<Initializable> components_ = new LinkedList<Initializable>();

	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		String path = context.getInitParameter(CONFIG_PARAM);
		try {
			NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(context.getResourceAsStream(path)).getDocumentElement().getElementsByTagName("component");
			for (int i = 0; i < nl.getLength(); i++) {
				Element element = (Element) nl.item(i);
				Initializable component = getComponent(Class.forName(element.getAttribute("class")));
				component.init(element, context);
				components_.addFirst(component);
				logger_.info("Initialized " + component.getClass().getName());
			}
		} catch (ConfigurationException exc) {
			throw new IllegalStateException("Start configuration error in " + path + ": " + exc, exc);
		} catch (Exception exc) {
			throw new IllegalStateException("Unable to read the start configuration " + path, exc);
		}
	}

	/** the instance given by a static getInstance() where the class has one, else a new one */
	private Initializable getComponent(Class<?> c) throws Exception {
		try {
			Method m = c.getMethod("getInstance");
			if (Modifier.isStatic(m.getModifiers())) {
				return (Initializable) m.invoke(null);
			}
		} catch (NoSuchMethodException exc) {
		}
		return (Initializable) c.newInstance();
	}

	public void contextDestroyed(ServletContextEvent event) {
		for (Initializable component : components_) {
			try {
				component.terminate(event.getServletContext());
			} catch (Exception exc) {
				logger_.error("Error terminating " + component.getClass().getName(), exc);
			}
		}
		components_.clear();
	}

	public void requestInitialized(ServletRequestEvent event) {
	}

	public void requestDestroyed(ServletRequestEvent event) {
		DataSourcesManager.getLocalInstance().closeAll();
	}
}
