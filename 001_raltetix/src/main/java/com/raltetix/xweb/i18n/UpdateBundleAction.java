/*
 * Saves messages posted from a form into the bundles of one base name. Each parameter whose name
 * starts with "$" carries one value. After all of them are applied, every bundle of that base name
 * is saved once.
 */
package com.raltetix.xweb.i18n;

import com.raltetix.xweb.actions.Action;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class UpdateBundleAction extends Action {
	@Override
	public void init(Element e) throws Exception {
	}
	@Override
	protected void perform(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		String baseName = request.getParameter("bundle");
		// Called only for its check: it throws IllegalArgumentException when the base name would
		// give a file name with path parts, before anything is changed.
		I18nSystem.getInstance().getBundleFile(baseName, null);
		BundlesMap bundlesMap = I18nSystem.getInstance().getBundlesMap(baseName);
		Enumeration params = request.getParameterNames();
		while(params.hasMoreElements()) {
			String param = (String)params.nextElement();
			
			if (!param.startsWith("$")) continue;			
			
			String value = request.getParameter(param);
			param = StringUtils.removeStart(param, "$");
			
			
			String[] tokens = param.split("/");
			Locale locale;
			String key;
			
			// "$de_AT/title" sets key title in locale de_AT, while "$title" with no slash sets it
			// in the fallback bundle.
			if (tokens.length > 1) {
				key = tokens[1];
				locale = I18nSystem.parseLocale(tokens[0]);				
			} else {
				key = tokens[0];
				locale = null;
			}
			
			I18nSystem.getInstance().getBundleFile(baseName, locale);
			bundlesMap.setProperty(key, locale, value);
		}
		
		bundlesMap.save();
		
		super.postback();
	}

}
