/*
 * Holds the profiling settings (enabled flag, scope and sample limit) read from the initializer's
 * element. Other code reads them through the lazily created single instance. terminate removes the
 * PROFILER servlet-context attribute, and only when application scope was chosen.
 */
package com.raltetix.xweb.initialization.initializers;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.initialization.Initializable;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;

public class ProfilingInitializer implements Initializable 
{
  public static final String PROFILER = "PROFILER";
  
  private boolean applicationScope_ = false;
  
  private boolean enabled_ = false;
  
  private int maxSamples_ = 100;
  
  private static ProfilingInitializer instance_;
  
  private ProfilingInitializer()
  {    
  }
  
  public static ProfilingInitializer getInstance()
  {
    if (instance_ == null)
    {
      instance_ = new ProfilingInitializer();
    }
    
    return instance_;
  }
  
  public void init (Element element, ServletContext context )
    throws ConfigurationException 
  {
    // Defaults to "true"; any value other than "true", ignoring case, disables profiling.
    enabled_ = new Boolean(XMLConfigurator.getParam(element, "enabled", "true"));
    // Compared without case; only "application" selects application scope.
    applicationScope_ = XMLConfigurator.getParam(element, "scope").equalsIgnoreCase("application");
    // Defaults to 100; a non-numeric value throws NumberFormatException from init.
    maxSamples_ = Integer.parseInt(XMLConfigurator.getParam(element, "maxSamples", "100"));
  }

  public void terminate(ServletContext context) throws Exception
  {
    if (applicationScope_)
    {
      context.removeAttribute(PROFILER);
    }
  }
  
  public boolean isApplicationScope()
  {
    return applicationScope_;
  }
  
  public boolean isEnabled()
  {
    return enabled_;
  }
  
  public int getMaxSamples()
  {
    return maxSamples_;
  }
}
