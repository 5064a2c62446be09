/*
 * Builds the shared action map and stores it in the servlet context under "ACTIONS", then fills it
 * by parsing each actionsFile entry of the configuration element with an ActionsConfigFileParser.
 * Each file is looked for in three places in turn: the web application path, then under WEB-INF,
 * then on the classpath. The first place where the file opens is the one used. Where autoReload is
 * set and the file came from disk, a FileObserver is started on it with the parser as listener,
 * and kept in fileObservers_. terminate stops those observers and clears the map, so init must
 * have run first.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.fileobserver.FileObserver;
import com.raltetix.xweb.initialization.Initializable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class initializes the map for action classes. At initialization it parses a set of 
 * xml configuration files and if it is configured to do so it starts a file observer thread
 * to reload configuration when needed.  
 *
 */
public class ActionsMapInitializer implements Initializable {

    /** Loggers */
    private static final Logger logger_ = Logger.getLogger(ActionsMapInitializer.class);


    /**
     * Stays null until init runs; terminate iterates it, so terminate depends on a prior init.
     */
    private List fileObservers_ = null;

    public void init(Element element, ServletContext context)
        throws ConfigurationException {

        // A fresh list on each init, so only observers started by this call are later stopped by
        // terminate.
        fileObservers_ = new LinkedList();

        try {
            Map actionsMap = new ActionsMap();
            // Stored under the same key that terminate reads back and clears.
            context.setAttribute("ACTIONS", actionsMap);

            // Matches actionsFile elements at any depth under the element; with no matches the map
            // stays as created.
            NodeList nl = element.getElementsByTagName("actionsFile");

            for (int i = 0; i < nl.getLength(); i++) {
                Element fileElement = (Element)nl.item(i);
                String filePath = fileElement.getAttribute("path");
                String realPath = context.getRealPath(filePath);
                // getAttribute returns an empty string for a missing attribute, so only a
                // case-insensitive "true" turns auto-reload on.
                boolean autoReload = fileElement.getAttribute("autoReload").equalsIgnoreCase("true");
                
                // Opening the stream is what decides the fallback: a FileNotFoundException here
                // moves on to the WEB-INF lookup, while a ConfigurationException from parsing
                // aborts.
                try {
                    
                    // try to load from context path
                    InputStream in = new FileInputStream(realPath);
                    logger_.debug("Loading file " + filePath + " from " + realPath);
                    
                    ActionsConfigFileParser parser;
                    // The finally block closes the stream whether or not the parser constructor
                    // throws.
                    try {
                        parser = new ActionsConfigFileParser(in, context);
                    } finally {
                        in.close();
                    }

                	// if autoreload is active start file observer
                	if (autoReload) {
	                	// Watches the same resolved disk path that was just parsed and notifies
	                	// the parser that handled it.
	                	FileObserver observer = new FileObserver(new File(realPath));
	                	observer.addListener(parser);
	                	fileObservers_.add(observer);
	                	observer.start();
                	}
                    
                } catch (ConfigurationException exc) {
                	// Tags the failure with the resolved path before rethrowing, which stops init
                	// for all remaining files.
                	exc.setConfigFilePath(realPath);
                	throw exc;
                } catch (FileNotFoundException exc) {
                	logger_.warn("File " + filePath + " not found looking " + realPath);
                	
                	try {
                	
	                	// now try to load from WEB-INF
	                	
                        if (filePath.startsWith("/") || filePath.startsWith("\\")) {
                        	// Drops one leading separator so "/conf/a.xml" resolves as
                        	// "WEB-INF/conf/a.xml" and not "WEB-INF//conf/a.xml"; the trimmed name
                        	// is also used for the classpath lookup below.
                        	filePath = filePath.substring(1);
                        }
                		
                		realPath = context.getRealPath("WEB-INF/" + filePath);
	                    
	                    InputStream in = new FileInputStream(realPath);
	                    logger_.debug("Loading file " + filePath + " from " + realPath);
	                    
	                    ActionsConfigFileParser parser;
	                    try {
	                        parser = new ActionsConfigFileParser(in, context);
	                    } finally {
	                        in.close();
	                    }
	
	                	// if autoreload is active start file observer
	                	if (autoReload) {
		                	FileObserver observer = new FileObserver(new File(realPath));
		                	observer.addListener(parser);
		                	fileObservers_.add(observer);
		                	observer.start();
	                	}
                	
	                } catch (ConfigurationException exc2) {
	                	// The path recorded here is the WEB-INF one, because realPath was
	                	// reassigned above.
	                	exc2.setConfigFilePath(realPath);
	                	throw exc2;
	                } catch (FileNotFoundException exc2) {
	                	logger_.warn("File " + filePath + " not found looking " + realPath);
	                        
		                // finally try to load from the classpath
		                InputStream in = this.getClass().getResourceAsStream("/" + filePath);
	                	try {
                            
	                		// getResourceAsStream returns null instead of throwing, so absence is
	                		// turned into a FileNotFoundException; nothing inside catches it, and
	                		// the outer IOException handler wraps it.
	                		if (in == null) {
	                			logger_.error("File " + filePath + " was not found");
	                			throw new FileNotFoundException("File '" + filePath + "' cannot be loaded as a resource");
	                		}
	                		
	                        logger_.debug("Loading file " + filePath + " from classpath");
	                                
	                        try {
	                            // The parser is not kept, because classpath resources never get a
	                            // file observer, even with autoReload set.
	                            new ActionsConfigFileParser(in, context);
	                        } finally {
	                            in.close();
	                        }
	                        
	                	} catch (ConfigurationException exc3) {
	                		// No real path exists for a classpath resource, so the trimmed file
	                		// name is recorded.
	                		exc3.setConfigFilePath(filePath);
	                		throw exc3;
		                }
                	}
                }
                logger_.debug("loading actions file: " + filePath);
            }
        } catch (IOException exc) {
            // Wraps any I/O failure, including a failed close or a file found in none of the three
            // places, as a ConfigurationException.
            throw new ConfigurationException(exc);
        }
    }

        /**
         * Stops every observer started by init, then empties the map kept in the context; the
         * "ACTIONS" attribute must still be present.
         */
        public void terminate(ServletContext context) throws Exception {

                // stops all the file observers
                Iterator observers = fileObservers_.iterator();

                while (observers.hasNext()) {
                        FileObserver observer = (FileObserver)observers.next();
                        observer.terminate();
                }

                // clears action map hashtable
                ActionsMap actionsMap = (ActionsMap)context.getAttribute("ACTIONS");
                actionsMap.clear();
        }

}
