/*
 * Loads action definitions from an actions XML stream into the shared ActionsMap stored in the
 * servlet context under Action.ACTIONS. When a file observer reports that the file was created or
 * changed, it loads it again, and when the file is deleted it removes its actions. Each load first
 * builds and initializes every action in a temporary map, then swaps that map into the shared one,
 * replacing the names this parser registered on its last successful load. actionNames_ keeps those
 * names from one call to the next.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.fileobserver.FileChangedEvent;
import com.raltetix.utils.fileobserver.FileChangesListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ActionsConfigFileParser implements FileChangesListener {
	private final static Logger logger_ = Logger.getLogger(ActionsConfigFileParser.class); 
	/**
	 * Names registered by the last successful load, null until the first one; used to allow
	 * redefinition on reload and to know what to remove.
	 */
	private Set<String> actionNames_;
	private ServletContext context_;

	public ActionsConfigFileParser(InputStream in, ServletContext context) throws ConfigurationException{
		context_=context;
		loadActions(in);
	}
	
	private void loadActions(InputStream in) throws ConfigurationException {
		// Actions are collected here first, so an exception on any node leaves the shared map
		// untouched: if the third of five actions fails to init, none of the five replace the old
		// ones.
		Map<String,Action> temp=new HashMap<String,Action>();
		ActionsMap actionsMap = (ActionsMap) context_.getAttribute(Action.ACTIONS);
		try {
			XMLConfigurator config = new XMLConfigurator(in);
			NodeList nlConfig = config.getSubSection("actions", "action");

			if (nlConfig != null) {
				for (int x = 0; x < nlConfig.getLength(); x++) {
					Action action;
					Element actionNode=(Element) nlConfig.item(x);
					try {
						String className = XMLConfigurator.getParam(actionNode, "class");
						String actionName = XMLConfigurator.getParam(actionNode, "name");
						
						// A name that appears twice in the same file aborts the whole load.
						if(temp.containsKey(actionName)) {
							throw new ConfigurationException("An action's name collision was detected within the file", actionNode);
						}
						
						// names already loaded from this file may be redefined, others may not
						if (!actionsMap.isEmpty() && actionsMap.containsKey(actionName)){
							if(actionNames_==null || (actionNames_!=null && !actionNames_.contains(actionName))){	
								throw new ConfigurationException("An action's name collision was detected between this file and others",actionNode);
							}
						}
						// The class must extend Action and be instantiable with no arguments,
						// otherwise newInstance or the cast fails and is wrapped below as "Unable
						// to initialize action".
						Class<?> c = Class.forName(className);
						
						action = (Action) c.newInstance();
						action.init(actionNode, context_);
					} catch(ConfigurationException configExc) {
						// Rethrown unchanged so that collision errors keep their own message
						// instead of being wrapped as an initialization failure.
						throw configExc;
					} catch (Exception loadingActionExc) {
						throw new ConfigurationException("Unable to initialize action", loadingActionExc, null,actionNode);
					}
					// registers the initialized action under its name
					temp.put(action.getActionName(), action);
				}
				// swapped under the map's lock, so lookups see either the old or the new actions
				synchronized (actionsMap) {
					if(actionNames_!=null){
						// Drops the previous load's names first, so an action deleted from the
						// file also disappears from the map on reload.
						actionsMap.removeAll(actionNames_);
					}
					actionsMap.putAll(temp);
					actionNames_=temp.keySet();
				}
			} else {
				// A null subsection is reported as a missing actions root tag.
				throw new ConfigurationException("Actions root tag not found in file");
			}
		} catch (ParserConfigurationException exc) {
			throw new ConfigurationException("Unable to parse actions configuration file", exc);
		} catch (IOException exc) {
			throw new ConfigurationException("Unable to parse actions configuration file", exc);
		} catch (SAXException exc) {
			throw new ConfigurationException("Unable to parse actions configuration file", exc);
		}
	}
	
	public void fileCreated(FileChangedEvent event) {
		logger_.info("Actions configuration file '"+event.getFile()+"' was changed, reloading...");
		try {
			// Errors are logged, not rethrown, so a bad file leaves the previously loaded actions
			// in place; the stream is closed whether or not loading succeeds.
			InputStream in=new FileInputStream(event.getFile());
			try {
				loadActions(in);
			} finally {
				in.close();
			}
			logger_.info("Actions successfully reloaded");
		} catch (IOException exc) {
			logger_.error("Unable to load actions from file "+event.getFile(), exc);
		} catch (ConfigurationException exc) {
			// The file path is attached to the exception so the log shows which file failed.
			exc.setConfigFilePath(event.getFile().getAbsolutePath());
			logger_.error("Unable to load actions from file "+event.getFile(), exc);
		}
	}
	
	public void fileChanged(FileChangedEvent event) {
		logger_.info("Actions configuration file '"+event.getFile()+"' was changed, reloading...");
		try {
			InputStream in=new FileInputStream(event.getFile());
			try {
				loadActions(in);
			} finally {
				in.close();
			}
			logger_.info("Actions successfully reloaded");
		} catch (IOException exc) {
			logger_.error("Unable to reload actions from file "+event.getFile(), exc);
		} catch (ConfigurationException exc) {
			exc.setConfigFilePath(event.getFile().getAbsolutePath());
			logger_.error("Unable to reload actions from file "+event.getFile(), exc);
		}
	}
	
	public void fileDeleted(FileChangedEvent event) {
		logger_.info("Actions configuration file '"+event.getFile()+"' was removed, removing actions...");
		ActionsMap actionsMap = (ActionsMap) context_.getAttribute(Action.ACTIONS);
		// Removes only the names from this parser's last successful load, leaving actions
		// registered by other sources.
		actionsMap.removeAll(actionNames_);
		logger_.info("Actions successfully removed");
	}
}
