/*
 * Drives the boxlet administration pages: saving configurations, choosing which one is shown,
 * quick updates, reordering, deleting and the frame toggle. save() opens the new or edit form and
 * then posts the multipart form with a fixed configuration name, content type and locale. The list
 * page at LIST shows what each boxlet currently renders, while COUNT reads the stored schedule
 * rows directly. Each test uses its own boxlet name, so their rows stay apart.
 */
package com.raltetix.xweb.boxlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;

public class BoxletTest {
	static final String LIST = "/xweb-res/boxlet/boxletlist.xwb";
	/**
	 * Each saved configuration is one schedule row, so this counts the configurations of one
	 * boxlet.
	 */
	static final String COUNT = "SELECT COUNT(*) FROM tb_container_schedules WHERE container_name = ? AND container_type = 'BOXLET'";

	static Browser admin() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		return b;
	}

	/** a date n days from now, as the forms read it */
	static String day(int n) {
		// n * 86400000L is computed in long, so day(-1) is exactly 24 hours before now, formatted
		// to the minute.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(System.currentTimeMillis() + n * 86400000L));
	}

	/** saves a new configuration (position null) or the one at position through the boxlet's form page */
	public static void save(Browser b, String boxlet, String position, String enabled, String from, String to, String body) throws Exception {
		// A POSITION in both URLs makes the post replace the configuration at that position;
		// without it a new configuration is added.
		b.get(position == null ? "/xweb-res/boxlet/newboxlet.xwb" : "/xweb-res/boxlet/editboxlet.xwb?BOXLET_NAME=" + boxlet + "&POSITION=" + position);
		b.postMultipart("/xweb-res/boxlet/insertUpdateBoxlet.do?submittingComponent=boxletConfiguration" + (position == null ? "" : "&POSITION=" + position),
				"BOXLET_NAME", boxlet, "CONFIGURATION_NAME", "conf", "ENABLED", enabled, "PUBLICATION_TIME", from, "EXPIRATION_TIME", to,
				"content_type", "html", "locale", "it", "BODY", body);
		assertEquals(302, b.status);
	}

	@Test
	public void insertsAndUpdatesAConfiguration() throws Exception {
		Browser b = admin();
		assertFalse(b.get(LIST).contains("<b>primo</b>"));
		save(b, "insert", null, "true", "", "", "<b>primo</b>");
		// A new configuration redirects to the boxlet's edit page.
		assertTrue(b.location.endsWith("/xweb-res/boxlet/editboxlet.xwb?BOXLET_NAME=insert"));
		assertTrue(b.get(LIST).contains("<b>primo</b>"));
		// Saving at position 0 replaces the first configuration, so the row count stays at 1.
		save(b, "insert", "0", "true", "", "", "<b>secondo</b>");
		String list = b.get(LIST);
		assertTrue(list.contains("<b>secondo</b>"));
		assertFalse(list.contains("<b>primo</b>"));
		assertEquals(1L, XWebServer.queryValue(COUNT, "insert"));
		assertEquals("<b>secondo</b>", XWebServer.queryValue("SELECT h.body FROM tb_container_schedules s JOIN tb_html h ON h.content_id = s.html_id WHERE s.container_name = ?", "insert"));
	}

	@Test
	public void showsTheFirstEnabledConfigurationInItsTimeWindow() throws Exception {
		Browser b = admin();
		// An empty ENABLED leaves the configuration disabled, and empty dates set no bound.
		save(b, "window", null, "", "", "", "<i>disabled</i>");
		save(b, "window", null, "true", day(1), "", "<i>future</i>");
		save(b, "window", null, "true", "", day(-1), "<i>expired</i>");
		// Disabled, not yet published and already expired configurations render nothing.
		assertFalse(b.get(LIST).contains("<i>"));
		save(b, "window", null, "true", day(-1), day(1), "<i>current</i>");
		// later is also enabled and unbounded but comes after current, so only current is shown.
		save(b, "window", null, "true", "", "", "<i>later</i>");
		String list = b.get(LIST);
		assertTrue(list.contains("<i>current</i>"));
		assertFalse(list.contains("<i>disabled</i>") || list.contains("<i>future</i>") || list.contains("<i>expired</i>") || list.contains("<i>later</i>"));
		assertEquals(5L, XWebServer.queryValue(COUNT, "window"));
	}

	@Test
	public void quickUpdateChangesTheFirstConfiguration() throws Exception {
		Browser b = admin();
		save(b, "quick", null, "true", "", "", "<u>before</u>");
		b.get("/xweb-res/boxlet/editboxlet.xwb?BOXLET_NAME=quick");
		// A quick update with html content replaces the body of the first configuration in place.
		b.postMultipart("/xweb-res/boxlet/quickUpdateBoxlet.do?submittingComponent=quickUpdateBoxlet", "BOXLET_NAME", "quick", "content_type", "html", "URL", "", "BODY", "<u>after</u>");
		assertEquals(302, b.status);
		assertTrue(b.location.endsWith("/xweb-res/boxlet/editboxlet.xwb?BOXLET_NAME=quick"));
		String list = b.get(LIST);
		assertTrue(list.contains("<u>after</u>"));
		assertFalse(list.contains("<u>before</u>"));
		b.get("/xweb-res/boxlet/editboxlet.xwb?BOXLET_NAME=quick");
		// With content_type url the boxlet renders the page at URL, here a help page, instead of a
		// body.
		b.postMultipart("/xweb-res/boxlet/quickUpdateBoxlet.do?submittingComponent=quickUpdateBoxlet", "BOXLET_NAME", "quick", "content_type", "url",
				"URL", "/xweb-res/help/html/popup.popuplist.html", "BODY", "");
		list = b.get(LIST);
		assertTrue(list.contains("Un pop-up e' una finestra"));
		assertFalse(list.contains("<u>after</u>"));
	}

	@Test
	public void reordersAndDeletesConfigurationsThenTheBoxlet() throws Exception {
		Browser b = admin();
		save(b, "order", null, "true", "", "", "<s>one</s>");
		save(b, "order", null, "true", "", "", "<s>two</s>");
		assertTrue(b.get(LIST).contains("<s>one</s>"));
		// Moves the configuration at position 0 to position 1, so two becomes the one shown.
		b.get("/xweb-res/boxlet/changeConfigurationPosition.do?BOXLET_NAME=order&POSITION=0&NEW_POSITION=1");
		assertEquals(302, b.status);
		assertTrue(b.get(LIST).contains("<s>two</s>"));
		// After the move, position 0 holds two; deleting it by schedule id makes one the shown
		// configuration again.
		Object first = XWebServer.queryValue("SELECT schedule_id FROM tb_container_schedules WHERE container_name = ? AND position = 0", "order");
		b.post("/xweb-res/boxlet/deleteBoxletConfiguration.do", "BOXLET_NAME", "order", "configscheked", first.toString());
		assertEquals(302, b.status);
		assertTrue(b.get(LIST).contains("<s>one</s>"));
		assertEquals(1L, XWebServer.queryValue(COUNT, "order"));
		b.post("/xweb-res/boxlet/deleteBoxlet.do", "boxletscheked", "order");
		assertTrue(b.location.contains(LIST));
		assertFalse(b.get(LIST).contains("<s>one</s>"));
		assertEquals(0L, XWebServer.queryValue("SELECT COUNT(*) FROM tb_containers WHERE container_name = ?", "order"));
	}

	@Test
	public void boxletLinkedByAMenuItemIsNotDeleted() throws Exception {
		Browser b = admin();
		save(b, "linked", null, "true", "", "", "<em>linked</em>");
		try (Connection c = XWebServer.connect(); PreparedStatement ps = c.prepareStatement(
				"INSERT INTO tb_menu_items (item_type, menu_item_id, enabled, marked, external_link, target_link, container_name, container_type) VALUES ('BOXLET', ?, 'T', 'F', false, false, ?, 'BOXLET')")) {
			ps.setString(1, "linkedItem");
			ps.setString(2, "linked");
			ps.executeUpdate();
		}
		b.post("/xweb-res/boxlet/deleteBoxlet.do", "boxletscheked", "linked");
		// The refusal comes back as an errMsg in the redirect, and the container row survives.
		assertTrue(b.location.contains("errMsg="));
		assertTrue(b.follow().contains("legata ad un menu"));
		assertEquals(1L, XWebServer.queryValue("SELECT COUNT(*) FROM tb_containers WHERE container_name = ?", "linked"));
		assertTrue(b.get(LIST).contains("<em>linked</em>"));
	}

	@Test
	public void toggleShowsTheBoxletsFrames() throws Exception {
		Browser b = admin();
		save(b, "framed", null, "true", "", "", "framed body");
		assertFalse(b.get(LIST).contains("<legend>Boxlet: framed</legend>"));
		// Each post flips whether the list wraps each boxlet in a legend frame, so the second post
		// returns to no frames.
		b.postMultipart("/xweb-res/boxlet/toggleShowBoxlet.do?submittingComponent=toggleShowBoxlet");
		assertTrue(b.location.endsWith(LIST));
		assertTrue(b.follow().contains("<legend>Boxlet: framed</legend>"));
		b.get(LIST);
		b.postMultipart("/xweb-res/boxlet/toggleShowBoxlet.do?submittingComponent=toggleShowBoxlet");
		assertFalse(b.follow().contains("<legend>"));
	}
}
