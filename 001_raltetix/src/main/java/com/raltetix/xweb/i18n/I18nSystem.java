package com.raltetix.xweb.i18n;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.fileobserver.FileChangedEvent;
import com.raltetix.utils.fileobserver.FileChangesListener;
import com.raltetix.utils.fileobserver.FileObserver;
import com.raltetix.xweb.initialization.Initializable;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.UsersHelper;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Internationalization system
 * 
 */
public class I18nSystem implements Initializable {
	public static final String SHOW_TAGS_SESSION_FLAG = "SHOW_I18N_TAGS";
	
	private static final Logger logger_ = Logger.getLogger(I18nSystem.class);
	public static final String CONTEXT_ATTRIBUTE_NAME = "i18n_system";
	public static final String MODULE_NAME = "I18N";
	public static final String ADMIN_FUNCTION_NAME = "CONFIG";

	private static I18nSystem instance;
	
	private FileObserver observer_;

	
	private I18nSystem() {
		

	}

	public static synchronized I18nSystem getInstance() {
		if (instance == null) {
			instance = new I18nSystem();
		}

		return instance;
	}

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private Map<String, BundlesMap> bundles = new HashMap<String, BundlesMap>();
	private File bundlesDir_;
	private BundlesChangeDispatcher bundlesChangeDispatcher_;

	public void init(Element element, ServletContext context)
			throws com.raltetix.utils.configuration.ConfigurationException {
		String bundlesDirPath = XMLConfigurator.getParam(element, "bundles-dir", "i18n");

		bundlesDir_ = new File(context.getRealPath("WEB-INF/" + bundlesDirPath));

		if (!bundlesDir_.exists()) {
			bundlesDir_.mkdir();

		} else if (!bundlesDir_.isDirectory()) {
			throw new ConfigurationException(
					"Specified bundles directory '"
					+ bundlesDir_.getAbsolutePath() + "' is not a directory");

		}

		observer_ = new FileObserver(bundlesDir_);
		bundlesChangeDispatcher_ = new BundlesChangeDispatcher();
		observer_.addListener(bundlesChangeDispatcher_);
		observer_.start();
		
		initBundles();

		context.setAttribute(CONTEXT_ATTRIBUTE_NAME, this);
	}



	private void initBundles() {
		for(File file : bundlesDir_.listFiles()) {
			createBundle(file);
		}
	}

	private synchronized void createBundle(File file) {
		String fileName = file.getName();

		String[] tokens = fileName.split("\\.");

		if ((tokens.length == 2) && (tokens[1].equals("properties"))) {
			tokens = tokens[0].split("_");

			String bundleName = tokens[0];

			String language = (tokens.length > 1) ? tokens[1] : null;
			String country = (tokens.length > 2) ? tokens[2] : null;
			String variant = (tokens.length > 3) ? tokens[3] : null;

			Locale locale; 
			
			switch (tokens.length) {
			case 1:
				locale = null;
				break;
			case 2:
				locale = new Locale(language);
				break;
			case 3:
				locale = new Locale(language, country);
				break;
			default:
				locale = new Locale(language, country, variant);
			}

			BundlesMap localizedBundles = bundles.get(bundleName);

			if (localizedBundles == null) {
				localizedBundles = new BundlesMap(bundleName);
				bundles.put(bundleName, localizedBundles);
			}

			if (locale != null) {
				localizedBundles.getBundle(locale);
			}
			
		}

	}

	public void terminate(ServletContext context) throws Exception {
		bundles.clear();

		observer_.terminate();

		context.setAttribute(CONTEXT_ATTRIBUTE_NAME, this);
	}

	
	/**
	 * Returns the bundle for specifed basename and locale  
	 * 
	 * @param baseName base name of the bundle
	 * @param locale locale of the bundle
	 * 
	 * @return the bundle for specifed basename and locale  
	 */
	public synchronized ResourceBundle getBundle(String baseName, Locale locale) {
		return getBundlesMap(baseName).getBundle(locale);
	}

	/**
	 * Returns default bundle for specified basename 
	 * 
	 * @param baseName
	 * 
	 * @return default bundle for specified basename 
	 */
	public synchronized ResourceBundle getBundle(String baseName) {
		return getBundlesMap(baseName).getFallbackBundle();
	}	
	
	private class BundlesChangeDispatcher implements FileChangesListener {
		private Map<File, FileChangesListener> listeners_ = new HashMap<File, FileChangesListener>();

		/**
		 * Adds listener for specified file
		 * 
		 * @param file file for which changes listener will be added
		 * @param listener the listener to add
		 */
		public void addListener(File file, FileChangesListener listener) {
			listeners_.put(file, listener);
		}

		/**
		 * Removes listener of specified file
		 * 
		 * @param file file for which the listener should be removed
		 */
		public void removeListener(File file) {
			listeners_.remove(file);
		}

		public void fileCreated(FileChangedEvent event) {
			FileChangesListener listener = listeners_.get(event.getFile());
			if (listener != null) {
				listener.fileCreated(event);

			} else {
				// new bungle was added - need to create an instance of it
				createBundle(event.getFile());
			}
		}

		public void fileChanged(FileChangedEvent event) {
			FileChangesListener listener = listeners_.get(event.getFile());
			if (listener != null) {
				listener.fileChanged(event);
			}
		}

		public void fileDeleted(FileChangedEvent event) {
			FileChangesListener listener = listeners_.get(event.getFile());
			if (listener != null) {
				listener.fileDeleted(event);
			}
		}

	}

	/**
	 * Adds listener for specified bundle
	 * 
	 * @param baseName base name of the bundle
	 * @param locale locale of the bundle
	 * @param listener the listener to add
	 */
	public void addBundleListener(
			String baseName, 
			Locale locale, 
			FileChangesListener listener) {
		
		bundlesChangeDispatcher_.addListener(
				getBundleFile(baseName, locale), 
				listener);
	}

	/**
	 * Removes listener of specified bundle
	 * 
	 * @param baseName base name of the bundle
	 * @param locale locale of the bundle
	 */
	public void removeBundleListener(String baseName, Locale locale) {
		bundlesChangeDispatcher_.removeListener(getBundleFile(baseName, locale));
	}

	/**
	 * Adds listener for specified file
	 * 
	 * @param file file for which changes listener will be added
	 * @param listener the listener to add
	 */
	public void addBundleListener(File file, FileChangesListener listener) {
		
		bundlesChangeDispatcher_.addListener(
				file, 
				listener);
	}

	/**
	 * Removes listener of specified file
	 * 
	 * @param file file for which the listener should be removed
	 */
	public void removeBundleListener(File file) {
		bundlesChangeDispatcher_.removeListener(file);
	}	
	
	
	/**
	 * Returns the file name for the bundle with specified base name and
	 * locale
	 * 
	 * @param baseName base name of bundle
	 * @param locale locale of bundle
	 * 
	 * @return the file name for the bundle with specified base name and
	 * locale
	 */
	public static String getBundleFileName(String baseName, Locale locale) {
		String result = baseName;
		if (((locale != null) && (!StringUtils.isEmpty(locale.getLanguage())))) { 
			result += "_" + locale.getLanguage();
			if (((!StringUtils.isEmpty(locale.getCountry())))) { 
				result += "_" + locale.getCountry();
				if (((!StringUtils.isEmpty(locale.getVariant())))) { 
					result += "_" + locale.getVariant();
				}				
			}									
		}
		result += ".properties";
		
		return result;
	}
	
	
	/**
	 * Returns the file for the bundle with specified base name and
	 * locale
	 * 
	 * @param baseName base name of bundle
	 * @param locale locale of bundle
	 * 
	 * @return the file for the bundle with specified base name and
	 * locale
	 */
	public File getBundleFile(String baseName, Locale locale) {	
		String fileName = getBundleFileName(baseName, locale);
		if (!new File(fileName).getName().equals(fileName)) {
			throw new IllegalArgumentException("Invalid bundle file name: " + fileName);
		}
		return new File(bundlesDir_, fileName);
	}	
	
	/**
	 * Returns all bundles of this system
	 * 
	 * @return all bundles of this system
	 */
	public Collection<BundlesMap> getBundles() {
		return Collections.unmodifiableCollection(bundles.values());
	}
	
	public Map<String, BundlesMap> getBundlesMaps() {
		return bundles;
	}
	
	/**
	 * Returns bundles of this system of specified base name
	 * 
	 * @param baseName
	 * 
	 * @return bundles of this system of specified base name
	 */
	synchronized BundlesMap getBundlesMap(String baseName) {
		BundlesMap bundlesMap = bundles.get(baseName);
		
		if (bundlesMap == null) {		
			bundlesMap = new BundlesMap(baseName);
			bundles.put(baseName, bundlesMap);
		}
		
		return bundlesMap;
	}
	
	/**
	 * Parses locale in XXX[_XXX[_XXX]] format
	 *  
	 * @param localeString the string to parse
	 * 
	 * @return the locale 
	 */
	public static Locale parseLocale(String localeString) {
		String[] tokens = localeString.split("_");   
		
		switch (tokens.length) {
			case 1:
				return new Locale(tokens[0]);				
			case 2:
				return new Locale(tokens[0], tokens[1]);				
			default:
				return new Locale(tokens[0], tokens[1], tokens[2]);				
		}			
	}

    public ResourceBundle getBundle(String baseName, PageContext pageContext) {
		Locale locale = (Locale) Config.find(pageContext, Config.FMT_LOCALE);
		ResourceBundle bundle = getBundle(baseName, locale);
		
		if (I18nSystem.isAdminFlagOn(pageContext) && I18nSystem.hasAdminFunction(pageContext) && (bundle instanceof DynamicResourceBundle)) {
			bundle = new ResourceBundleWrapper((DynamicResourceBundle)bundle, true);
		}
		return bundle;
	}

	private static boolean hasAdminFunction(PageContext pageContext) {
		User user = (User) pageContext.getSession().getAttribute("LOGGED_USER");
        try {
			Session session = DataSourcesManager.getInstance().getHibernateSession();
			try {
				return hasAdminFunction(user, session);
			} finally {
				session.close();
			}
		} catch (HibernateException he) {
			logger_.error("Error evaluating condition", he);
		} catch(Exception e) {
			logger_.error("Error evaluating condition", e);
		}
		return false;
	}

	public static boolean hasAdminFunction(User user, Session session) {
		if (UsersHelper.hasFunction(user, I18nSystem.MODULE_NAME, I18nSystem.ADMIN_FUNCTION_NAME, session)) return true;
		return false;
	}

	public static boolean isAdminFlagOn(PageContext pageContext) {
        Boolean flag = (Boolean) pageContext.findAttribute(SHOW_TAGS_SESSION_FLAG);
        if ((flag != null) && (flag)) {
            return true;
        }
        return false;
    }

	public static final String ADMIN_BUNDLE_BASE_NAME = "FPM-administration";

	public String getAdminBundleName() {
		return ADMIN_BUNDLE_BASE_NAME;
	}
}
