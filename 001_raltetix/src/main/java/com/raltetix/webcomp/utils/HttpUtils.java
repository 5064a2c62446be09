package com.raltetix.webcomp.utils;

import com.raltetix.webcomp.AbstractUIComponentTag;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * URL helpers for the components.
 */
public final class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * Prefixes the context path to an url starting with "/"; other urls are returned unchanged.
	 */
	public static String addContextPath(String url, HttpServletRequest request) {
		return url.startsWith("/") ? request.getContextPath() + url : url;
	}

	/**
	 * Appends a parameter "componentId.property"=value per property: requesting the url sets them on the state beans.
	 */
	public static String generateSetPropertyURL(Map properties, String url, HttpServletRequest request,
			AbstractUIComponentTag submittingComponent) throws UnsupportedEncodingException {
		StringBuffer result = new StringBuffer(addContextPath(url, request));
		char separator = result.indexOf("?") < 0 ? '?' : '&';
		for (Iterator i = properties.entrySet().iterator(); i.hasNext(); separator = '&') {
			Map.Entry property = (Map.Entry) i.next();
			result.append(separator).append(URLEncoder.encode(String.valueOf(property.getKey()), "UTF-8"));
			result.append('=').append(URLEncoder.encode(String.valueOf(property.getValue()), "UTF-8"));
		}
		return result.toString();
	}
}
