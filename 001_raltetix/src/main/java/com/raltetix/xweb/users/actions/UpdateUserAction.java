/*
 * Loads the user named by USER_ID, overwrites its profile fields with the action's parameters and
 * saves it through the given Hibernate session. Each value is cast to the type its setter takes,
 * so the parameters must already be converted to those types.
 */
package com.raltetix.xweb.users.actions;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.i18n.I18nSystem;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;

import java.util.Date;
import java.util.Locale;

import org.hibernate.Session;

public class UpdateUserAction extends HibernateAction {

	@Override
	public void perform(Session session) throws Exception {
		String userId = getRequest().getParameter("USER_ID");
	
		HibernateUser utente = (HibernateUser)session.get(HibernateUser.class, userId);
		utente.setFirstname((String)getParameter("FIRSTNAME"));
		utente.setLastname((String)getParameter("LASTNAME"));
		utente.setAddress((String)getParameter("ADDRESS"));
		utente.setCity((String)getParameter("CITY"));
		utente.setProv((String)getParameter("PROV"));
		utente.setZipCode((String)getParameter("ZIPCODE"));
		utente.setState((String)getParameter("STATE"));
		utente.setPhone((String)getParameter("PHONE"));
		utente.setMobile((String)getParameter("MOBILE"));
		utente.setEmail((String)getParameter("EMAIL"));
		// GENDER comes as a string array, so only its first value is stored.
		utente.setGender(((String[])getParameter("GENDER"))[0]);
		utente.setHomepage((String)getParameter("HOMEPAGE"));
		utente.setFax((String)getParameter("FAX"));
		// The cast to Date means BIRTHDATE must hold a converted date, not raw text, or a
		// ClassCastException is thrown.
		utente.setBirthday((Date)getParameter("BIRTHDATE"));
		// The LOCALE text goes through I18nSystem.parseLocale; setLocale then stores its language
		// and country apart.
		Locale locale = I18nSystem.parseLocale((String)getParameter("LOCALE"));
		utente.setLocale(locale);
		session.update(utente);

	}
}
