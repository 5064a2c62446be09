/*
 * Tests the "home" popup container through the admin popup pages and its effect on /index.xwb. It
 * checks a configuration's window.open script, size, timer and view limit, and the ordering,
 * disabling and deletion of configurations. Before each test a fresh root Browser deletes "home",
 * so no configuration from an earlier test remains. save posts the multipart configuration form
 * and expects a redirect to the popup's edit page.
 */
package com.raltetix.xweb.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.boxlet.BoxletTest;

/** The popup "home" that /index.xwb opens, as an administrator sets it up */
public class PopupTest {
	/**
	 * Counts the saved configurations of the home popup.
	 */
	static final String COUNT = "SELECT COUNT(*) FROM tb_container_schedules WHERE container_name = 'home' AND container_type = 'POPUP'";
	Browser b;

	@Before
	public void signInWithoutThePopup() throws Exception {
		b = new Browser();
		b.login("root", "root");
		b.post("/xweb-res/popup/deletePopup.do", "name", "home");
		assertEquals(0L, XWebServer.queryValue(COUNT));
	}

	/** saves a configuration of "home" through the popup pages: a new one (position null) or the one at position */
	void save(String position, String enabled, String... fields) throws Exception {
		// Loads the list page for a new configuration, or the edit page for an existing one,
		// before posting its form.
		b.get(position == null ? "/xweb-res/popup/popuplist.xwb" : "/xweb-res/popup/editpopup.xwb?POPUP_ID=home&POSITION=" + position);
		// The eight fixed entries are four name/value pairs, with POSITION empty for a new
		// configuration. The caller's pairs follow them.
		String[] all = new String[fields.length + 8];
		System.arraycopy(new String[] { "POPUP_NAME", "home", "CONFIGURATION_NAME", "conf", "ENABLED", enabled, "POSITION", position == null ? "" : position }, 0, all, 0, 8);
		System.arraycopy(fields, 0, all, 8, fields.length);
		// A null position creates a new configuration; otherwise the one at that position is
		// updated.
		b.postMultipart("/xweb-res/popup/" + (position == null ? "createPopup.do" : "updatePopup.do") + "?submittingComponent=popupConfiguration", all);
		assertEquals(302, b.status);
		assertTrue(b.location.endsWith("/xweb-res/popup/editpopup.xwb?POPUP_ID=home"));
	}

	@Test
	public void pageOpensTheHtmlPopupUpToItsViewLimit() throws Exception {
		// VIEW_TIMES 2 limits how often the popup opens; TIMER 5 shows up as a 5000 ms close
		// timeout.
		save(null, "true", "content_type", "html", "BODY", "<p>Benvenuti</p>", "HEIGHT", "200", "WIDTH", "300", "VIEW_TIMES", "2", "TIMER", "5");
		Object id = XWebServer.queryValue("SELECT schedule_id FROM tb_container_schedules WHERE container_name = 'home' AND container_type = 'POPUP'");
		String script = "window.open('/popup_display.xwb?CONFIGURATION_ID=" + id + "',";
		String page = b.get("/index.xwb");
		assertTrue(page.contains(script));
		assertTrue(page.contains("'height=200,width=300,left=0,top=0');"));
		assertTrue(page.contains(".close()', 5000);"));
		assertTrue(b.get("/index.xwb").contains(script));
		// On the third visit the view limit of 2 has been reached for this session, so no popup
		// opens.
		assertFalse(b.get("/index.xwb").contains("window.open"));
		assertTrue(b.get("/popup_display.xwb?CONFIGURATION_ID=" + id).contains("<p>Benvenuti</p>"));
		// A fresh login is not held back by b's count, so the popup opens again.
		assertTrue(admin().get("/index.xwb").contains(script));
		// A boxlet saved under the same name shows its content on the index page as well.
		BoxletTest.save(b, "home", null, "true", "", "", "<p>Notizie</p>");
		assertTrue(admin().get("/index.xwb").contains("<p>Notizie</p>"));
	}

	@Test
	public void updatesReordersAndDeletesConfigurations() throws Exception {
		save(null, "true", "content_type", "url", "URL", "http://example.org/first", "WIDTH", "100");
		save(null, "true", "content_type", "url", "URL", "http://example.org/second", "WIDTH", "100");
		assertTrue(b.get("/index.xwb").contains("window.open('http://example.org/first'"));
		// Saving position 0 again with an empty ENABLED disables the first configuration, so the
		// index opens the second URL.
		save("0", "", "content_type", "url", "URL", "http://example.org/first", "WIDTH", "100");
		assertTrue(admin().get("/index.xwb").contains("window.open('http://example.org/second'"));
		// Moving position 1 to 0 puts the second URL first.
		b.get("/xweb-res/popup/changePopupPosition.do?POPUP_ID=home&POSITION=1&NEW_POSITION=0");
		assertTrue(b.location.endsWith("/xweb-res/popup/editpopup.xwb?POPUP_ID=home"));
		assertEquals("http://example.org/second", XWebServer.queryValue("SELECT url FROM tb_container_schedules WHERE container_name = 'home' AND position = 0"));
		Object second = XWebServer.queryValue("SELECT schedule_id FROM tb_container_schedules WHERE container_name = 'home' AND position = 0");
		// Deletes the configuration now at position 0. The one left is the disabled first, so the
		// index opens no popup.
		b.post("/xweb-res/popup/deletePopupConfiguration.do", "POPUP_ID", "home", "popupscheck", second.toString());
		assertEquals(1L, XWebServer.queryValue(COUNT));
		assertFalse(admin().get("/index.xwb").contains("window.open"));
		b.post("/xweb-res/popup/deletePopup.do", "name", "home");
		// deletePopup removes the container row itself, not only its configurations.
		assertEquals(0L, XWebServer.queryValue("SELECT COUNT(*) FROM tb_containers WHERE container_name = 'home' AND container_type = 'POPUP'"));
	}

	/**
	 * Each call logs in separately, so view counts kept for b do not apply.
	 */
	static Browser admin() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		return b;
	}
}
