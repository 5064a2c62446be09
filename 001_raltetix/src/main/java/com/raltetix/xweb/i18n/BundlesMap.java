package com.raltetix.xweb.i18n;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * MAP-style container that holds bunlde for one base name but different locales
 * 
 */
public class BundlesMap {
	private String baseName_;

	private Map<Locale, DynamicResourceBundle> bundles_ = new HashMap<Locale, DynamicResourceBundle>();
	private DynamicResourceBundle fallbackBundle_;

	public BundlesMap(String baseName) {
		baseName_ = baseName;

		fallbackBundle_ = new DynamicResourceBundle(baseName_);
	}

	/**
	 * Returns the default bundle of this BundlesMap
	 * 
	 * @return the default bundle of this BundlesMap
	 */
	public ResourceBundle getFallbackBundle() {
		return fallbackBundle_;
	}

	/**
	 * Returns the bundle for specified locale
	 * (crates a new one of specified locale not found)
	 * 
	 * @param locale the locale of the bundle
	 * 
	 * @return the bundle for specified locale
	 * (crates a new one of specified locale not found)
	 */
	public ResourceBundle getBundle(Locale locale) {
		if (locale == null) {
			return fallbackBundle_;
		} else {
			DynamicResourceBundle result = bundles_.get(locale);
			if (result == null) {
				result = new DynamicResourceBundle(baseName_, locale);
				bundles_.put(locale, result);
			}
			return result;
		}
	}

	/**
	 * Returns the base name of this container
	 * 
	 * @return the base name of this container
	 */
	public String getBaseName() {
		return baseName_;
	}

	/**
	 * Ensures the bundle for the specified locale exists;
	 * the value itself is not stored
	 * 
	 * @param locale the locale of the new property
	 * @param key the key of the new property
	 * @param value the value of the new property
	 */
	public void setResource(Locale locale, String key, Object value) {
		getBundle(locale);
		// TODO: add adding of non-string resources
	}

	/**
	 * Returns all bundles for this container
	 * 
	 * @return all bundles for this container
	 */
	public Collection<DynamicResourceBundle> getLocalizedBundles() {
		return Collections.unmodifiableCollection(bundles_.values());
	}

	/**
	 * Sets the property to this container
	 * 
	 * @param key the key of the property
	 * @param locale the locale of the property
	 * @param value the property value
	 */
	public void setProperty(String key, Locale locale, String value) {
		DynamicResourceBundle bundle = (DynamicResourceBundle)getBundle(locale);
		bundle.setProperty(key, value);
	}

	/**
	 * Saves changes in the bundles of this container
	 */
	public void save() {
		fallbackBundle_.save();

		for(DynamicResourceBundle bundle : this.bundles_.values()) {
			bundle.save();
		}
	}


}
