package com.raltetix.xweb.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.RootUser;

public class SignInTest {

	@Test
	public void rootSignsInAndReachesTheAdministration() throws Exception {
		Browser b = new Browser();
		String page = b.login("root", "root");
		assertEquals(200, b.status);
		assertTrue(b.session().getAttribute("LOGGED_USER") instanceof RootUser);
		assertEquals("root", ((LoggedUser) b.session().getAttribute("LOGGED_USER")).getDomain());
		assertTrue(page, page.contains("/xweb-res/users/userlist.xwb"));
	}
}
