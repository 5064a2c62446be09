/*
 * Reads the language, country and variant request parameters, builds a Locale from them, stores it
 * as the session's JSTL formatting locale, and then hands control back through the base action's
 * postback.
 */
package com.raltetix.xweb.i18n;

import com.raltetix.xweb.actions.Action;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Action that switches current locale of session
 * 
 */
public class ChangeCurrentLocaleAction extends Action {
	@Override
	public void init(Element e) throws Exception {
	}
	@Override
	protected void perform(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		String language =	request.getParameter("language");
		String country =	request.getParameter("country");
		String variant =	request.getParameter("variant");
		
		// With no language the session locale stays as it is. Country is used only when present,
		// and variant only when country is also present, so language=fr&variant=X gives plain fr.
		if (!StringUtils.isEmpty(language)) {
			Locale newLocale;
			if (StringUtils.isEmpty(country)) {
				newLocale = new Locale(language);				
			} else {
				if (StringUtils.isEmpty(variant)) {
					newLocale = new Locale(language,country);					
				} else {
					newLocale = new Locale(language,country,variant);					
				}

			}
			Config.set(request.getSession(), Config.FMT_LOCALE, newLocale);
		}

		super.postback();
	}

}
