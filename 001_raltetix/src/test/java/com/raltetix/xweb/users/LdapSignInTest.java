package com.raltetix.xweb.users;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.xweb.users.hibernateentities.XWebUser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapSignInTest {
	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=xweb,dc=local");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 10389, null));
		// A null schema turns off schema checking, so the LDIF entries are loaded as written.
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		// true clears the directory before importing; the relative path is resolved against the
		// working directory.
		directory.importFromLDIF(true, "001_raltetix/src/test/resources/ldap-users.ldif");
		directory.startListening();
	}

	@AfterClass
	public static void stopDirectory() {
		// true also closes any open client connections.
		directory.shutDown(true);
	}

	private String login(Browser b, String user, String password) throws Exception {
		// The login page is loaded first so the session exists before the form is posted.
		b.get("/login.xwb");
		// j_domain=ldap selects the directory check for these credentials.
		return b.post("/xweb-res/main.xwb", "j_username", user, "j_password", password, "j_domain", "ldap");
	}

	@Test
	public void directoryUserSignsInWithTheDatabaseProfile() throws Exception {
		Browser b = new Browser();
		String page = login(b, "xweb.dev", "directory-secret");
		assertTrue(page, page.contains("/xweb-res/users/userlist.xwb"));
		XWebUser user = (XWebUser) b.session().getAttribute("LOGGED_USER");
		assertTrue(user.getId().equals("xweb.dev") && user.getDomain().equals("ldap"));
	}

	@Test
	public void wrongPasswordOrUserAbsentFromTheDatabaseIsRefused() throws Exception {
		Browser b = new Browser();
		assertTrue(login(b, "xweb.dev", "wrong").contains("username o password non valida"));
		// The instanceof test is turned into a value, so assertNull fails with "signed in" only
		// when the session holds an XWebUser.
		assertNull(b.session().getAttribute("LOGGED_USER") instanceof XWebUser ? "signed in" : null);
		assertTrue(login(b, "stranger", "directory-secret").contains("username o password non valida"));
		assertNull(b.session().getAttribute("LOGGED_USER") instanceof XWebUser ? "signed in" : null);
	}
}
