package com.raltetix.xweb.actions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ActionsMap extends HashMap {
	private static final Logger logger_=Logger.getLogger(ActionsMap.class);

	/**
	 * Retrieve corresponding action for actionPath. 
	 * First looks for an action whose name is exactly actionPath,
	 * if not found it looks for an action whose name is the part of
	 * actionPath following the last '/'.
	 *   
	 * @param actionPath
	 * @return corresponding action for actionPath, null if no action was found
	 */
	public synchronized Action getAction(String actionPath) {
		if(actionPath==null)
			return null;
		
		String path=actionPath.toString();
		logger_.debug("Looking for action with path: '"+path+"'");
		if(super.containsKey(path))
		{
			logger_.debug("Action found");
			return (Action) super.get(path);
		}
		path=path.substring(path.lastIndexOf('/')+1);
		logger_.debug("Action not found, looking for action with relative path '" 
			+path+"'");
		if(super.containsKey(path))
			return (Action) super.get(path);
		
		return null;
	}
	
	/**
	 * Determine if corresponding action for actionPath exists. 
	 * First looks for an action whose name is exactly actionPath,
	 * if not found it looks for an action whose name is the part of
	 * actionPath following the last '/'.
	 *   
	 * @param actionPath
	 * @return true if action for actionPath exists, false otherwise
	 */
	public synchronized boolean containsAction(String actionPath) {
		if(actionPath==null)
			return false;
		String path=actionPath.toString();
		logger_.debug("Looking for action with path: '"+path+"'");
		if(super.containsKey(path))
		{
			logger_.debug("Action found");
			return true;
		}
		path=path.substring(path.lastIndexOf('/')+1);
		logger_.debug("Action not found, looking for action with relative path '" 
			+path+"'");
		if(super.containsKey(path))
			return true;
		
		return false;
	}

	public synchronized void removeAll(Collection keys) {
		Iterator i=keys.iterator();
		while(i.hasNext()) {
			Object key=i.next();
			remove(key);
		}
	}
	
	/**
	 * retrieves an entry by its exact key
	 */
	@Override
	public Object get(Object key) {
		return super.get(key);
	}
	
}
