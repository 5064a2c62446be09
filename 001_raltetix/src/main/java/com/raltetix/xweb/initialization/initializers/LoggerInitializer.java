/*
 * Configures log4j from an inline log4j:configuration element under the initializer's element,
 * failing setup if it is absent, and shuts log4j down on terminate.
 */
package com.raltetix.xweb.initialization.initializers;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.initialization.Initializable;

import javax.servlet.ServletContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;

public class LoggerInitializer implements Initializable 
{
  public void init(Element element, ServletContext context)
    throws ConfigurationException
  {
    Element log4jConfiguration = XmlConfigurationHelper.getChildElementByTagName(
      element, "log4j:configuration"
    );

    if (log4jConfiguration == null)
    {
      throw new ConfigurationException("missing log4j:configuration element");
    }

    // Applies the configuration straight from the DOM element, so no separate log4j file is read.
    DOMConfigurator.configure(log4jConfiguration);
  }

  public void terminate(ServletContext context) throws Exception
  {
    // Shutdown closes all appenders, so log output after terminate is lost.
    LogManager.shutdown();
  }
}
