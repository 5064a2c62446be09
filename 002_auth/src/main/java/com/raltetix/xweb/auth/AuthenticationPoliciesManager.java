/*
 * Loads the authentication policies declared as policy child elements of its configuration element
 * and picks one for each requested URL. Each policy is created from its class name, initialised
 * with its own element, and paired with a URL filter built from its include and exclude patterns.
 * Lookups go first to the cache manager under the component name, then to the filters in
 * declaration order, and the first match is cached. One shared instance is obtained through
 * getInstance, and init, terminate and the lookups are synchronized on it.
 */
package com.raltetix.xweb.auth;

import com.raltetix.utils.UrlFilter;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.cachemgr.CacheManager;
import com.raltetix.xweb.cachemgr.CacheManagerInitializer;
import com.raltetix.xweb.initialization.Initializable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationPoliciesManager implements Initializable {

	private static AuthenticationPoliciesManager instance_;
	
	public static AuthenticationPoliciesManager getInstance() {
		if (instance_ == null) {
			instance_ = new AuthenticationPoliciesManager();
		}
		return instance_;
	}
	
	private AuthenticationPoliciesManager() {}
	
	/**
	 * Policy name to policy instance; names must be unique.
	 */
	private Map policies_ = new HashMap();
	
	/**
	 * Policy name to its URL filter; insertion order keeps the document order, which decides which
	 * policy wins when filters overlap.
	 */
	private Map areas_ = new LinkedHashMap();
	
	/**
	 * Cache region name, taken from the name attribute of the configuration element.
	 */
	private String componentName_;
	
	public synchronized void init(Element element, ServletContext context)
		throws ConfigurationException {
		
		componentName_ = element.getAttribute("name");
		
		// Running init again replaces the whole configuration: both maps are emptied and the
		// cached URL-to-policy answers are invalidated, since they could name old policies.
		policies_.clear();
		areas_.clear();
		
		CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
		if (cacheManager != null) {
			cacheManager.invalidate(componentName_);
		}
		
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node childNode = children.item(i);
			
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element)childNode;
				
				if (childElement.getNodeName().equals("policy")) {
					if (!childElement.hasAttribute("name")) {
						throw new ConfigurationException("missing name attribute in policy configuration element", childElement);
					}
					if (!childElement.hasAttribute("class")) {
						throw new ConfigurationException("missing class attribute in policy configuration element", childElement);
					}
					
					String policyName  = childElement.getAttribute("name");
					String policyClassName = childElement.getAttribute("class");

					if (policies_.containsKey(policyName)) {
						// A duplicate name is reported against the parent element.
						throw new ConfigurationException("Non unique authentication policy name detected: '" + policyName + "'", element);
					}
					
					// Any failure in loading, checking, instantiating or initialising the class,
					// or in compiling a pattern, lands in the catch below and is rethrown with the
					// same message.
					try {
						Class policyClass = Class.forName(policyClassName);
						if (! (AuthenticationPolicy.class.isAssignableFrom(policyClass))) {
							throw new ConfigurationException("Specified class is not a AuthenticationPolicy", childElement);
						}
						AuthenticationPolicy policy = (AuthenticationPolicy)policyClass.newInstance();
						policy.init(childElement);
						policies_.put(policyName, policy);					
						
						// aggiungo l'area
						UrlFilter urlFilter = new UrlFilter(policyName + "_policy");
						// Both patterns are optional; which URLs a filter accepts without them
						// depends on UrlFilter.
						if (childElement.hasAttribute("include-pattern")) {
							urlFilter.setIncludePattern(
									Pattern.compile(childElement.getAttribute("include-pattern")));
						}
						if (childElement.hasAttribute("exclude-pattern")) {
							urlFilter.setExcludePattern(
									Pattern.compile(childElement.getAttribute("exclude-pattern")));
						}
						areas_.put(policyName, urlFilter);
						
					} catch (Exception e) {
						throw new ConfigurationException("Specified class is not a AuthenticationPolicy", e, null, childElement);
					}
					
				}
			}
		}
		
	}

	/**
	 * Lets each policy release its resources, then empties both maps; the cache is left as it is.
	 */
	public synchronized void terminate(ServletContext context) throws Exception {
		Iterator iterator = policies_.values().iterator();
		while(iterator.hasNext()) {
			AuthenticationPolicy policy = (AuthenticationPolicy)iterator.next();
			policy.terminate();
		}
		policies_.clear();
		areas_.clear();
	}
	
	public synchronized AuthenticationPolicy getAuthenticationPolicy(String name) {
		return (AuthenticationPolicy)policies_.get(name);
	}
	
	/**
	 * Example: with areas admin then public, a URL accepted by both filters resolves to admin and
	 * is cached under that URL, so later calls skip the scan. A URL that no filter accepts returns
	 * null and is not cached, so it is scanned again each time.
	 */
	public synchronized AuthenticationPolicy getAuthenticationPolicyForUrl(String url) {
		
		CacheManager cacheManager = CacheManagerInitializer.getCacheManager();
		AuthenticationPolicy policy = (AuthenticationPolicy)cacheManager.getCachedObject(componentName_, url);
				
		if (policy == null) {
			Iterator iterator = areas_.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();
				UrlFilter urlFilter = (UrlFilter)entry.getValue();
				
				if (urlFilter.filter(url)) {
					policy = (AuthenticationPolicy)policies_.get(entry.getKey());
					cacheManager.addtoCache(componentName_, url, policy);
					break;
				}
			}
		}
		return policy;
	}
	
}
