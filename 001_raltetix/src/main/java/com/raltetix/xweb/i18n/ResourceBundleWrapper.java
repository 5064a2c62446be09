/*
 * Looks up a key in a DynamicResourceBundle and returns a marker string instead of the bare
 * message. The marker names the class, base name, locale, key and value, so a page can show where
 * each message came from. Lookups walk the parent chain until the key is found. If no bundle in
 * the chain holds it, the key itself is reported as the value, with the undefined class.
 */
package com.raltetix.xweb.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Wrapper for <code>DynamicResourceBundle</code>
 * that replaces output of such bundle with marker strings describing the message
 * 
 */
public class ResourceBundleWrapper extends ResourceBundle {
	private static final String DEFINED_I18N_MESSAGE_CLASS = "i18n_message";
	private static final String FALLBACK_LOCALE_I18N_MESSAGE_CLASS = "fallback_locale_i18n_message";
	private static final String UNDEFINED_I18N_MESSAGE_CLASS = "undefined_i18n_message";
	
	
	private DynamicResourceBundle wrappedBundle_;
	private final boolean escapeXml_;

	public ResourceBundleWrapper(DynamicResourceBundle wrappedBundle, boolean escapeXml) {
		this.wrappedBundle_ = wrappedBundle;
		escapeXml_ = escapeXml;
	}

	protected Object handleGetObject(String key) {
		return internalHandleGetObject(key, this.wrappedBundle_);		
	}	
	
	/**
	 * A null key gives an empty string, not a marker.
	 */
	private Object internalHandleGetObject(String key, DynamicResourceBundle bundle) {
		if (key == null) {
			return "";
		}
		
		String object = (String)bundle.getProperties().get(key);
		
		if (object == null) {
			if (bundle.getParent() != null) {
				return internalHandleGetObject(key, bundle.getParent());
				
			} else {
				return printHTML(bundle.getBaseName(), bundle.getLocale(), key, key, UNDEFINED_I18N_MESSAGE_CLASS);				
			}
		} else {

			// A found value gets the fallback class when the bundle holding it reports isFallback,
			// and the defined class otherwise. For example, key "title" found in the en bundle
			// gives locale:"en".
			return printHTML(bundle.getBaseName(), bundle.getLocale(), key, object, 
					bundle.isFallback() ? FALLBACK_LOCALE_I18N_MESSAGE_CLASS : DEFINED_I18N_MESSAGE_CLASS);
		}
	}


	private String printHTML(
			String baseName,
			Locale locale,
			String key,
			String value,
			String className) {
		
		// Builds a marker like:
		// #[className: "i18n_message", baseName:"...", locale:"en", key:"...", value:"..."]
		StringBuffer result = new StringBuffer();		
		
		result.append("#[className: \"");
		result.append(StringEscapeUtils.escapeJavaScript(className));
		result.append("\", baseName:\"");
		result.append(StringEscapeUtils.escapeJavaScript(baseName));
		result.append("\", locale:\"");
		if (locale != null) {
			result.append(StringEscapeUtils.escapeJavaScript(locale.toString()));
		}
		result.append("\", key:\"");
		result.append(StringEscapeUtils.escapeJavaScript(key));
		result.append("\", value:\"");
		result.append(StringEscapeUtils.escapeJavaScript(value));
		result.append("\"]");
		
		
		// Each field is JavaScript-escaped inside its quotes. With escapeXml_ set, as I18nSystem
		// passes it, the whole marker is then XML-escaped, so its quotes become &quot;.
		return escapeXml_ ? StringEscapeUtils.escapeXml(result.toString()) : result.toString();
	}
	

	public Enumeration<String> getKeys() {
		return null;
	}
}
