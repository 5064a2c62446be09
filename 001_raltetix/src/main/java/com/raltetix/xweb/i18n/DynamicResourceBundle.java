package com.raltetix.xweb.i18n;

import com.raltetix.utils.fileobserver.FileChangedEvent;
import com.raltetix.utils.fileobserver.FileChangesListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Bundle read from its .properties file in the bundles folder of the I18nSystem, reloaded when the
 * file changes and written back by save. Keys it lacks are looked up in its parent: the bundle of
 * the locale without variant, then without country, then the fallback bundle (no locale).
 */
public class DynamicResourceBundle extends ResourceBundle implements FileChangesListener {
	private static final Logger logger_ = Logger.getLogger(DynamicResourceBundle.class);

	private String baseName_;
	private Locale locale_;
	private DynamicResourceBundle parent_;
	private File file_;
	private volatile Properties properties_ = new Properties();
	private boolean modified_;

	/**
	 * Creates the fallback bundle of the base name
	 */
	public DynamicResourceBundle(String baseName) {
		this(baseName, null);
	}

	public DynamicResourceBundle(String baseName, Locale locale) {
		baseName_ = baseName;
		locale_ = locale;
		if (locale != null) {
			BundlesMap bundlesMap = I18nSystem.getInstance().getBundlesMap(baseName);
			if (!StringUtils.isEmpty(locale.getVariant())) {
				parent_ = (DynamicResourceBundle) bundlesMap.getBundle(new Locale(locale.getLanguage(), locale.getCountry()));
			} else if (!StringUtils.isEmpty(locale.getCountry())) {
				parent_ = (DynamicResourceBundle) bundlesMap.getBundle(new Locale(locale.getLanguage()));
			} else {
				parent_ = (DynamicResourceBundle) bundlesMap.getFallbackBundle();
			}
			setParent(parent_);
		}
		file_ = I18nSystem.getInstance().getBundleFile(baseName, locale);
		load();
		I18nSystem.getInstance().addBundleListener(file_, this);
	}

	private synchronized void load() {
		Properties properties = new Properties();
		if (file_.exists()) {
			try {
				InputStream in = new FileInputStream(file_);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				logger_.error("Unable to read bundle file " + file_, e);
				return;
			}
		}
		properties_ = properties;
		modified_ = false;
	}

	/**
	 * A key that no bundle of the chain defines gives the key itself (the fallback bundle answers it)
	 */
	protected Object handleGetObject(String key) {
		String value = properties_.getProperty(key);
		return value == null && parent_ == null ? key : value;
	}

	public Enumeration<String> getKeys() {
		Set<String> keys = new HashSet<String>(properties_.stringPropertyNames());
		if (parent_ != null) {
			keys.addAll(Collections.list(parent_.getKeys()));
		}
		return Collections.enumeration(keys);
	}

	/**
	 * Returns the keys and texts defined in this bundle's own file
	 */
	public Properties getProperties() {
		return properties_;
	}

	public DynamicResourceBundle getParent() {
		return parent_;
	}

	public String getBaseName() {
		return baseName_;
	}

	public Locale getLocale() {
		return locale_;
	}

	/**
	 * Tells whether this is the bundle without locale
	 */
	public boolean isFallback() {
		return locale_ == null;
	}

	/**
	 * Sets a text of this bundle; an empty value removes the key, so the parent's text shows
	 */
	public synchronized void setProperty(String key, String value) {
		if (StringUtils.isEmpty(value)) {
			if (properties_.remove(key) == null) return;
		} else if (value.equals(properties_.setProperty(key, value))) {
			return;
		}
		modified_ = true;
	}

	/**
	 * Writes the bundle to its file if it was changed
	 */
	public synchronized void save() {
		if (!modified_) return;
		try {
			OutputStream out = new FileOutputStream(file_);
			try {
				properties_.store(out, null);
			} finally {
				out.close();
			}
			modified_ = false;
		} catch (IOException e) {
			logger_.error("Unable to save bundle file " + file_, e);
		}
	}

	public void fileCreated(FileChangedEvent event) {
		load();
	}

	public void fileChanged(FileChangedEvent event) {
		load();
	}

	public void fileDeleted(FileChangedEvent event) {
		load();
	}
}
