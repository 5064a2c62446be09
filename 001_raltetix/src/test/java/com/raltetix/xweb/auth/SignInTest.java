/*
 * Exercises sign-in, authorization, password expiry, sign-out and the multiple-session rule by
 * posting the application's own forms through Browser, checking results on the pages, in the HTTP
 * session or by direct SQL. Test users are inserted straight into TB_USERS and TB_USER_GROUP by
 * user(), with hashed passwords, before any request names them. multipleUserSessionsRule changes a
 * setting held by the user factory singleton, and its finally block restores the allow rule.
 */
package com.raltetix.xweb.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.session.Session;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.AnonimousUser;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.PasswordUtils;
import com.raltetix.xweb.users.RootUser;

public class SignInTest {

	/** a xweb user with the given password, expiry (days from now, or null) and groups */
	static void user(String id, String password, Integer expiresInDays, String... groups) throws Exception {
		new Browser();
		try (Connection c = XWebServer.connect();
				PreparedStatement u = c.prepareStatement("INSERT INTO TB_USERS (USER_ID, USER_TYPE, PASSWORD, PASSWORD_EXPIRATION_DATE, HOMEPAGE) VALUES (?, 'XWEB_USER', ?, ?, '/welcome')");
				PreparedStatement g = c.prepareStatement("INSERT INTO TB_USER_GROUP (USER_ID, GROUP_ID) VALUES (?, ?)")) {
			u.setString(1, id);
			u.setString(2, PasswordUtils.hashPassword(password));
			// The Integer is multiplied by a long, so the product is computed in long; -1 gives
			// now minus 86,400,000 ms, an already expired password, and null leaves the column
			// NULL.
			u.setTimestamp(3, expiresInDays == null ? null : new Timestamp(System.currentTimeMillis() + expiresInDays * 86400000L));
			u.executeUpdate();
			for (String group : groups) {
				g.setString(1, id);
				g.setString(2, group);
				g.executeUpdate();
			}
		}
	}

	static Object loggedUser(Browser b) {
		// The user object stored in the server-side session is how these tests tell an
		// AnonimousUser from a LoggedUser or a RootUser.
		return b.session().getAttribute("LOGGED_USER");
	}

	@Test
	public void rootSignsInAndReachesTheAdministration() throws Exception {
		Browser b = new Browser();
		String page = b.login("root", "root");
		assertEquals(200, b.status);
		assertTrue(loggedUser(b) instanceof RootUser);
		assertEquals("root", ((LoggedUser) loggedUser(b)).getDomain());
		assertTrue(page, page.contains("/xweb-res/users/userlist.xwb"));
	}

	@Test
	public void wrongCredentialsAndUnknownDomainShowTheLoginError() throws Exception {
		user("auth.wrong", "Secret1", null);
		Browser b = new Browser();
		b.get("/login.xwb");
		// A wrong password for root, a wrong password for a real user and an unknown user id must
		// all give the same error page with the login form, leaving the session anonymous.
		for (String[] login : new String[][] { { "root", "bad" }, { "auth.wrong", "bad" }, { "nobody", "Secret1" } }) {
			String page = b.post("/homepage", "j_username", login[0], "j_password", login[1]);
			assertTrue(page, page.contains("username o password non valida") && page.contains("j_username"));
			assertTrue(loggedUser(b) instanceof AnonimousUser);
		}
		// A j_domain that matches no user source fails even with correct credentials, and the page
		// echoes the domain back; the same credentials with domain xweb then succeed with a 302.
		String page = b.post("/homepage", "j_username", "auth.wrong", "j_password", "Secret1", "j_domain", "nowhere");
		assertTrue(page, page.contains("username o password non valida") && page.contains("nowhere"));
		assertTrue(loggedUser(b) instanceof AnonimousUser);
		b.post("/homepage", "j_username", "auth.wrong", "j_password", "Secret1", "j_domain", "xweb");
		assertEquals(302, b.status);
		assertEquals("xweb", ((LoggedUser) loggedUser(b)).getDomain());
	}

	@Test
	public void accessFollowsTheResourceCollectionGroups() throws Exception {
		user("auth.plain", "Secret1", null);
		user("auth.admin", "Secret1", null, "XWEB_ADMIN");
		Browser b = new Browser();
		// An anonymous request for a protected page returns the login form and remembers the
		// target under requestedUrl.
		assertTrue(b.get("/xweb-res/main.xwb").contains("j_username"));
		assertEquals("/xweb-res/main.xwb", b.session().getAttribute("requestedUrl"));
		b.login("auth.plain", "Secret1");
		assertTrue(loggedUser(b) instanceof LoggedUser);
		// The plain user, who lacks XWEB_ADMIN, is refused the remembered page with 403, yet
		// /homepage still sends them to their own homepage, /welcome.
		assertEquals(403, b.status);
		b.get("/homepage");
		assertEquals(302, b.status);
		assertTrue(b.location.endsWith("/welcome"));
		assertTrue(new Browser().login("auth.admin", "Secret1").contains("/xweb-res/users/userlist.xwb"));
	}

	@Test
	public void expiredPasswordIsChangedUnderTheRules() throws Exception {
		user("auth.expired", "Secret1", -1);
		Browser b = new Browser();
		b.get("/login.xwb");
		String page = b.post("/homepage", "j_username", "auth.expired", "j_password", "Secret1");
		assertTrue(page, page.contains("changePassword.do") && page.contains("auth.expired"));
		assertTrue(loggedUser(b) instanceof AnonimousUser);
		String action = "/changePassword.do?submittingComponent=changePasswordForm";
		// Each row holds the old, new and confirm passwords, followed by a fragment of the error
		// expected: too short, mismatch, same as current, wrong current.
		String[][] broken = { { "Secret1", "abc", "abc", "almeno 6 caratteri" }, { "Secret1", "Secret22", "Secret23", "non coincidono" },
				{ "Secret1", "Secret1", "Secret1", "identica" }, { "wrong", "Secret22", "Secret22", "Password corrente errata" } };
		for (String[] p : broken) {
			b.postMultipart(action, "redirect_to", "/homepage", "username", "auth.expired", "domain", "xweb", "oldpassword", p[0], "newpassword", p[1], "confirmpassword", p[2]);
			assertTrue(b.follow().contains(p[3]));
		}
		// A valid change redirects to redirect_to, and following it completes sign-in with the new
		// password.
		b.postMultipart(action, "redirect_to", "/homepage", "username", "auth.expired", "domain", "xweb", "oldpassword", "Secret1", "newpassword", "Secret22", "confirmpassword", "Secret22");
		assertTrue(b.location.endsWith("/homepage"));
		b.follow();
		assertTrue(b.location.endsWith("/welcome"));
		assertEquals("auth.expired", ((LoggedUser) loggedUser(b)).getId());
		assertEquals(PasswordUtils.hashPassword("Secret22"), XWebServer.queryValue("SELECT PASSWORD FROM TB_USERS WHERE USER_ID = ?", "auth.expired"));
		assertTrue(((Timestamp) XWebServer.queryValue("SELECT PASSWORD_EXPIRATION_DATE FROM TB_USERS WHERE USER_ID = ?", "auth.expired")).getTime() > System.currentTimeMillis());
		b.get("/password_expired.xwb");
		// This post omits username and domain and goes back to the earlier password, which is
		// refused with a message containing utilizzata.
		b.postMultipart(action, "oldpassword", "Secret22", "newpassword", "Secret1", "confirmpassword", "Secret1");
		assertTrue(b.follow().contains("utilizzata"));
	}

	@Test
	public void rootGivesAUserAPasswordToChangeAtSignIn() throws Exception {
		user("auth.seeded", "unknown", null);
		Browser root = new Browser();
		root.login("root", "root");
		root.post("/xweb-res/users/changeOtherUsersPassword.do", "USER_ID", "auth.seeded", "newpassword", "Temp123", "confirmpassword", "Temp123");
		Browser b = new Browser();
		// After root sets the password, the user's first sign-in is sent to the change-password
		// form.
		assertTrue(b.login("auth.seeded", "Temp123").contains("changePassword.do"));
	}

	@Test
	public void signOutEndsTheSession() throws Exception {
		for (String logout : new String[] { "/logout", "/logout.do" }) {
			Browser b = new Browser();
			b.login("root", "root");
			// The session is kept before logout so its validity can still be checked after the
			// browser has dropped it.
			Session session = (Session) b.session();
			b.get(logout);
			assertEquals(302, b.status);
			assertTrue(b.location.endsWith("/login.xwb"));
			assertTrue(b.get("/xweb-res/main.xwb").contains("j_username"));
			assertFalse(session.isValid());
		}
	}

	@Test
	public void multipleUserSessionsRule() throws Exception {
		try {
			// With the exception rule, a second sign-in of the same user is refused while the
			// first session lives, and it is accepted once that session logs out.
			multipleSessions("exception");
			Browser first = new Browser();
			first.login("root", "root");
			Browser second = new Browser();
			assertTrue(second.login("root", "root").contains("already logged in"));
			assertTrue(loggedUser(second) instanceof AnonimousUser);
			first.get("/logout");
			second.login("root", "root");
			assertTrue(loggedUser(second) instanceof RootUser);
			// With terminate_other, the new sign-in ends the other session, so second no longer
			// has one.
			multipleSessions("terminate_other");
			first.login("root", "root");
			assertTrue(loggedUser(first) instanceof RootUser);
			assertNull(second.session());
			first.get("/logout");
		} finally {
			multipleSessions("allow");
		}
	}

	/** re-initializes the user factories from the start configuration with another multiple-user-sessions rule */
	private static void multipleSessions(String rule) throws Exception {
		// Parses a fresh copy of the start configuration on each call and edits only the in-memory
		// DOM; the file on disk is never written.
		NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(XWebServer.WEBAPP, "WEB-INF/xweb-config.xml")).getElementsByTagName("component");
		for (int i = 0; i < nl.getLength(); i++) {
			Element c = (Element) nl.item(i);
			if (c.getAttribute("class").equals(AbstractUserFactory.class.getName())) {
				// Requires the factory component to have a multiple-user-sessions child; otherwise
				// item(0) is null and this line throws.
				c.getElementsByTagName("multiple-user-sessions").item(0).setTextContent(rule);
				AbstractUserFactory.getInstance().init(c, XWebServer.context().getServletContext());
			}
		}
	}

	@Test
	public void homepageLoginActionAndSessionValidator() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		b.get("/homepage");
		assertTrue(b.location.endsWith("/xweb-res/main.xwb"));
		String page = b.get("/login.do?x=1");
		assertTrue(page, page.contains("necessario eseguire il login") && page.contains("/login.do?x=1"));
		Browser fresh = new Browser();
		// Credentials posted to a page other than /homepage do not sign in: the browser is
		// redirected to /welcome and ends on the login form.
		fresh.post("/xweb-res/main.xwb", "j_username", "root", "j_password", "root");
		assertEquals(302, fresh.status);
		assertTrue(fresh.location.endsWith("/welcome"));
		assertTrue(fresh.follow().contains("j_username"));
		assertTrue(new Browser().get("/homepage").contains("j_username"));
	}
}
