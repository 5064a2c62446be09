/*
 * Each test logs in as root, loads the new user page and then posts multipart values to the create
 * user action, naming newUserForm as the submitting component. With valid values the post answers
 * 302, the row is stored with its date, gender and locale converted, the reloaded form no longer
 * shows the typed values, and the new user's login points to a password change. A duplicate user
 * id or an impossible date redirects back to the page, which then shows the error. After the
 * duplicate id the page keeps the typed last name, and after the bad date no row is stored.
 */
package com.raltetix.webcomp;

import static com.raltetix.test.XWebServer.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltetix.test.Browser;

/**
 * The webcomp form of the new user page submitting typed values to CreateUserAction.
 */
public class FormTest {

	private static final String PAGE = "/xweb-res/users/newuser.xwb";
	private static final String ACTION = "/xweb-res/users/createUser.do?submittingComponent=newUserForm";

	/**
	 * Opens a root session and loads the page, so that every post follows a display of the form.
	 */
	private Browser newUserForm() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		b.get(PAGE);
		return b;
	}

	@Test
	public void typedValuesReachTheActionAndTheFormIsClearedAfter() throws Exception {
		Browser b = newUserForm();
		b.postMultipart(ACTION, "USER_ID", "form1", "FIRSTNAME", "Maria", "BIRTHDATE", "29/02/1996", "GENDER", "F",
				"IMMEDIATE_PASSWORD_EXPIRATION", "true", "LOCALE", "en_US", "DOMAIN_NAME", "xweb", "PASSWORD", "pw");
		assertEquals(302, b.status);
		// For example, BIRTHDATE "29/02/1996" (a leap day) must be stored as 1996-02-29, and
		// LOCALE "en_US" must be split into language en and country US.
		assertEquals("1996-02-29 F en US", queryValue("SELECT birthdate::date || ' ' || gender || ' ' || language || ' ' || country"
				+ " FROM tb_users WHERE user_id = 'form1'"));
		assertFalse(b.get(PAGE).contains("Maria"));
		// Because IMMEDIATE_PASSWORD_EXPIRATION was true, the first login of form1 must lead to
		// changePassword.do.
		assertTrue(new Browser().login("form1", "pw").contains("changePassword.do"));
	}

	@Test
	public void errorSetByTheActionShowsAfterThePostback() throws Exception {
		Browser b = newUserForm();
		// This first post creates root2, so the second post with the same id in domain xweb
		// collides with it.
		b.postMultipart(ACTION, "USER_ID", "root2", "GENDER", "M", "LOCALE", "it", "DOMAIN_NAME", "xweb", "PASSWORD", "pw");
		b = newUserForm();
		b.postMultipart(ACTION, "USER_ID", "root2", "LASTNAME", "Doppio", "GENDER", "M", "LOCALE", "it", "DOMAIN_NAME", "xweb");
		assertTrue(b.location.contains(PAGE));
		String page = b.follow();
		assertTrue(page.contains("Nome utente gi&agrave; utilizzato nel dominio"));
		// The last name typed in the refused post is shown again in the field.
		assertTrue(page.contains("value=\"Doppio\""));
	}

	@Test
	public void badDateIsRefusedWithItsError() throws Exception {
		Browser b = newUserForm();
		// February 31 does not exist, so this date must be refused even though it matches the
		// dd/MM/yyyy pattern.
		b.postMultipart(ACTION, "USER_ID", "form3", "BIRTHDATE", "31/02/1990", "GENDER", "M", "LOCALE", "it", "DOMAIN_NAME", "xweb");
		assertTrue(b.location.endsWith(PAGE));
		assertTrue(b.follow().contains("'31/02/1990' non &egrave; una data valida (dd/MM/yyyy)"));
		// A null value means that the refused post inserted no row.
		assertNull(queryValue("SELECT user_id FROM tb_users WHERE user_id = 'form3'"));
	}
}
