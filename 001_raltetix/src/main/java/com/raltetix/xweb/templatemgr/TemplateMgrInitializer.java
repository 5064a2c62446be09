/*
 * Builds the application's TemplateManager from configuration. It loads the class named in the
 * "class" attribute of the first templateManager element and creates it with its no-argument
 * constructor. It then passes the whole configuration element to that manager's init. The manager
 * is kept in a static field, so getTemplateManager returns the same object to every caller, and
 * null until init has succeeded.
 */
package com.raltetix.xweb.templatemgr;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.initialization.Initializable;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class TemplateMgrInitializer implements Initializable
{
    private static final Logger logger_ = Logger.getLogger(TemplateMgrInitializer.class);
    private static TemplateMgrInitializer instance_;
    private static TemplateManager templateMgr_;


    private TemplateMgrInitializer()
    {
    }

    public void init(Element element, ServletContext context)
            throws ConfigurationException
    {
        //Retrieve the specific implementor of the template manager
        Element tplMgrClassElement = (Element) element.getElementsByTagName("templateManager").item(0);
        // item(0) returns null when there is no templateManager element.
        if (tplMgrClassElement == null)
            throw new ConfigurationException("Template Manager has not been configured properly. " +
                    "Missing <templateManager class=\"...\"> property");

        String tplMgrClassName = tplMgrClassElement.getAttribute("class");
        try
        {
            Class templateMgrClass = Class.forName(tplMgrClassName);
            templateMgr_ = (TemplateManager) templateMgrClass.newInstance();
            templateMgr_.init(element);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new ConfigurationException("Template Manager configuration error. " +
                    "The implementing class hasn't been found.");
        }
        catch (Exception e)
        {
            // Other failures keep only their message: instantiation errors, a class that is not a
            // TemplateManager, or errors in the manager's own init.
            throw new ConfigurationException(e.getMessage());
        }
        logger_.info("Template Manager initialized");
    }

    public void terminate(ServletContext context) throws Exception
    {
    }

    public static TemplateMgrInitializer getInstance()
    {
        if (instance_ == null)
            instance_ = new TemplateMgrInitializer();
        return instance_;
    }

    /**
     * Returns null if init has not run or has failed.
     */
    public TemplateManager getTemplateManager()
    {
        return templateMgr_;
    }
}
