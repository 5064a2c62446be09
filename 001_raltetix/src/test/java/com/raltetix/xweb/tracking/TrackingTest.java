/*
 * Tests session tracking and the statistics pages against the database behind XWebServer. The
 * pages of a live session are recorded and saved to tb_tracking and tb_pages when the session
 * ends, is dumped or is killed. The statistics tests insert saved visits directly with visit() and
 * check the figures the pages compute from them. Since saving may happen just after the answer
 * that ended the session, assertPages polls the database instead of reading once.
 */
package com.raltetix.xweb.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;

public class TrackingTest {

	private static final String T = "/xweb-res/tracking/";
	private static final String S = "/xweb-res/statistics/";

	/**
	 * One column of the tracking row saved for a session id, or null while no row exists.
	 */
	private static Object row(String column, String sessionId) throws Exception {
		return XWebServer.queryValue("SELECT " + column + " FROM tb_tracking WHERE session_id = ?", sessionId);
	}

	/** the pages saved for a session are these; a session ending at a request may be saved just after its answer */
	private static void assertPages(String expected, String sessionId) throws Exception {
		Object pages = null;
		// string_agg joins the page names in sequence order; the loop retries up to 50 times, 100
		// ms apart (about five seconds), and then asserts the last value it read.
		for (int i = 0; i < 50 && !expected.equals(pages = XWebServer.queryValue("SELECT string_agg(page_name, ',' ORDER BY sequence_number)"
				+ " FROM tb_pages p JOIN tb_tracking t ON t.tracking_id = p.tracking_id WHERE t.session_id = ?", sessionId)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, pages);
	}

	/** a saved session of the given start and end (minutes later, or open) with the given count of pages */
	private static void visit(long id, String start, Integer minutes, int pages) throws Exception {
		// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form; the session id is "s" plus the id,
		// and the end is the start plus minutes times 60000 ms, or null for a session still open.
		Timestamp from = Timestamp.valueOf(start);
		XWebServer.update("INSERT INTO tb_tracking (tracking_id, tracking_type, user_id, session_id, session_start, session_end)"
				+ " VALUES (?, 'USER_SYSTEM', 'u', ?, ?, ?)",
				id, "s" + id, from, minutes == null ? null : new Timestamp(from.getTime() + minutes * 60000L));
		// generate_series(1, pages) adds one row per page numbered from 1; a count of 0 adds none.
		XWebServer.update("INSERT INTO tb_pages (tracking_id, sequence_number, page_name) SELECT ?, g, '/p.xwb' FROM generate_series(1, ?) g",
				id, pages);
	}

	@Test
	public void visitsOfAnEndedSessionAreSavedWithTheBrowserData() throws Exception {
		Browser b = new Browser();
		// The screensize cookie is the value expected later in screen_size.
		b.extraCookies = "screensize=1280x1024";
		b.login("root", "root");
		b.get(T + "tracking_report.xwb");
		b.get(S + "statisticslist.xwb");
		b.get("/fpm/index.xwb");
		String id = b.session().getId();
		// No row is saved while the session is still live.
		assertNull(row("tracking_id", id));
		b.get("/logout");
		assertEquals(302, b.status);
		// The login page and the main page reached by signing in are recorded before the three
		// visited pages.
		assertPages("/login.xwb,/xweb-res/main.xwb," + T + "tracking_report.xwb," + S + "statisticslist.xwb,/fpm/index.xwb", id);
		assertEquals("root", row("user_id", id));
		assertEquals("USER_SYSTEM", row("tracking_type", id));
		assertEquals("127.0.0.1", row("unique_ip", id));
		assertEquals("1280x1024", row("screen_size", id));
		assertTrue(((String) row("user_agent", id)).startsWith("Java/"));
		assertNotNull(row("session_end", id));
	}

	@Test
	public void dumpSavesTheLiveSessionsAndKillEndsOne() throws Exception {
		Browser visitor = new Browser();
		// Two visits without signing in, so the session belongs to an anonymous user.
		visitor.get("/login.xwb");
		visitor.get("/login.xwb");
		String id = visitor.session().getId();
		Browser admin = new Browser();
		admin.login("root", "root");
		String report = admin.get(T + "tracking_report.xwb");
		// The report lists live sessions, shown here with the anonymous marker as user.
		assertTrue(report.contains("<td>" + id + "</td><td>&lt;anonymous&gt;</td>"));
		// Dumping saves the live sessions without ending them, so session_end stays null below.
		admin.get(T + "dump_infos.do");
		assertTrue(admin.location.endsWith(T + "tracking_report.xwb"));
		assertPages("/login.xwb,/login.xwb", id);
		assertNull(row("session_end", id));
		visitor.get("/login.xwb");
		// The kill action redirects back to the referer, so the referer is set first.
		admin.referer = T + "tracking_report.xwb";
		admin.get(T + "killSession.do?sessionId=" + id);
		assertTrue(admin.location.endsWith(T + "tracking_report.xwb"));
		// The killed session no longer exists for the visitor.
		assertNull(visitor.session());
		// The visit made after the dump is added to the same saved row, giving three pages.
		assertPages("/login.xwb,/login.xwb,/login.xwb", id);
		assertNotNull(row("session_end", id));
		// Following the redirect shows a report that no longer lists the killed session.
		assertFalse(admin.follow().contains(id));
	}

	@Test
	public void statisticsShowTheFiguresOfTheSavedVisits() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		try (Connection c = XWebServer.connect(); Statement st = c.createStatement()) {
			// The saved rows are copied into keep tables and emptied, so the figures below count
			// only the four visits; the finally block puts the rows back and drops the copies.
			st.execute("CREATE TABLE keep_tracking AS SELECT * FROM tb_tracking; CREATE TABLE keep_pages AS SELECT * FROM tb_pages;"
					+ " DELETE FROM tb_pages; DELETE FROM tb_tracking");
		}
		try {
			// With no saved visits the page shows its not-available message.
			assertTrue(b.get(S + "statisticslist.xwb").contains("Statistiche non disponibili"));
			// Four visitors on two days, three of them on 05/03/2001; the ended sessions last 4, 2
			// and 9 minutes, an average of 5, while the fourth has no end.
			visit(900001, "2001-03-05 10:00:00", 4, 3);
			visit(900002, "2001-03-05 11:00:00", 2, 1);
			visit(900003, "2001-03-05 12:00:00", 9, 2);
			visit(900004, "2001-03-20 09:00:00", null, 0);
			// Whitespace is collapsed to one space so the figures match whatever the layout.
			String page = b.get(S + "statisticslist.xwb").replaceAll("\\s+", " ");
			for (String figure : new String[] { "<td>Dal</td><td>05/03/2001", "<td>Visitatori</td><td>4", "<td>Visitatori al giorno</td><td>2",
					"(minuti)</td><td>5", "<td>Pagine per utente</td><td>2", "visitatori</td><td>03/2001: 4", "visitatori</td><td>05/03/2001: 3" }) {
				// The figure is the assertion message, so a failure names the missing one.
				assertTrue(figure, page.contains(figure + "</td>"));
			}
		} finally {
			try (Connection c = XWebServer.connect(); Statement st = c.createStatement()) {
				st.execute("DELETE FROM tb_pages; DELETE FROM tb_tracking; INSERT INTO tb_tracking SELECT * FROM keep_tracking;"
						+ " INSERT INTO tb_pages SELECT * FROM keep_pages; DROP TABLE keep_pages; DROP TABLE keep_tracking");
			}
		}
	}

	@Test
	public void monthVisitsAreCountedPerDayAndAnEmptyMonthHasNone() throws Exception {
		// Two visits on 7 March and one on 31 March, the last left open.
		visit(800001, "2002-03-07 10:00:00", 1, 1);
		visit(800002, "2002-03-07 18:00:00", 1, 1);
		visit(800003, "2002-03-31 23:00:00", null, 1);
		Browser b = new Browser();
		b.login("root", "root");
		// All whitespace is removed, so the markup below is compared without spaces.
		String march = b.get(S + "index.xwb?month=03/2002").replaceAll("\\s+", "");
		assertTrue(march.contains("Visitedelmese03/2002"));
		// The month page links to the previous and the next month.
		assertTrue(march.contains("index.xwb?month=02/2002") && march.contains("index.xwb?month=04/2002"));
		// One row per day, 31 for March.
		assertEquals(31, march.split("<tr><td>").length - 1);
		assertTrue(march.contains("<tr><td>7</td><td>2</td></tr>") && march.contains("<tr><td>31</td><td>1</td></tr>"));
		// Only two days have a nonzero count, matched by a digit from 1 to 9 after the day cell.
		assertEquals(2, march.split("</td><td>[1-9]").length - 1);
		String february = b.get(S + "index.xwb?month=02/2002").replaceAll("\\s+", "");
		// February 2002 has 28 days and every one of them counts zero visits.
		assertEquals(28, february.split("<tr><td>").length - 1);
		assertEquals(28, february.split("</td><td>0</td>").length - 1);
	}
}
