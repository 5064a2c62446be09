/*
 * Checks the state the test server leaves after installation: two seed users, the admin's
 * membership in the XWEB_ADMIN group, modules with functions joined to them, menu items and
 * resource collections, and then runs the installer in validate mode. A second test logs in as
 * root, calls an action and checks that it stores one event row naming root.
 */
package com.raltetix.utils.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;

public class InstallerTest {

	/**
	 * Casting to Number accepts whatever numeric type the driver returns for count(*).
	 */
	private long count(String sql, Object... params) throws Exception {
		return ((Number) XWebServer.queryValue(sql, params)).longValue();
	}

	@Test
	public void installsTheSeedDataAndValidates() throws Exception {
		XWebServer.start();
		assertEquals(2, count("select count(*) from TB_USERS where USER_ID in ('xweb.admin', 'xweb.dev')"));
		assertEquals(1, count("select count(*) from TB_USER_GROUP where USER_ID = 'xweb.admin' and GROUP_ID = 'XWEB_ADMIN'"));
		assertTrue(count("select count(*) from TB_MODULES") > 10);
		assertTrue(count("select count(*) from TB_FUNCTIONS f join TB_MODULES m on f.MODULE_ID = m.MODULE_ID") > 20);
		assertTrue(count("select count(*) from TB_MENU_ITEMS") > 0);
		assertTrue(count("select count(*) from TB_RESOURCE_COLLECTIONS") > 0);
		// There is no assertion here, so this step passes as long as the call does not throw.
		XWebServer.runInstaller("validate");
	}

	@Test
	public void eventLoggedActionStoresItsEvent() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		// Comparing against the count taken before the call keeps the test independent of events
		// stored by earlier runs.
		long before = count("select count(*) from TB_EVENTS where DESCRIPTION = 'toggleShowProfiler.do'");
		b.get("/toggleShowProfiler.do");
		assertEquals(before + 1, count("select count(*) from TB_EVENTS where DESCRIPTION = 'toggleShowProfiler.do'"));
		assertEquals("root", XWebServer.queryValue("select USER_ID from TB_EVENTS where DESCRIPTION = 'toggleShowProfiler.do' order by EVENT_TIME desc"));
	}
}
