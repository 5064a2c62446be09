/*
 * Drives the JDBC-backed actions through a Browser logged in as root, checking both the rendered
 * pages and the database. It covers custom queries (insert, update, save, delete), the user and
 * module filter pages, date-filter ranges, the driver-info report, and how QueryParser turns
 * UPDATE and INSERT statements into a SELECT. Helpers read stored query text straight from
 * TB_CUSTOM_QUERY and cut list pages down to their results. Tests that insert users remove them
 * again in finally blocks.
 */
package com.raltetix.xweb.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.utils.jdbc.QueryParser;

public class JdbcActionsTest {

	/**
	 * Each call logs in a new Browser, so no two tests share a session.
	 */
	private static Browser admin() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		return b;
	}

	private static Object text(String id) throws Exception {
		return XWebServer.queryValue("select QUERY_TXT from TB_CUSTOM_QUERY where QUERY_ID = ?", id);
	}

	/** the part of a list page that the filter's select found */
	private static String found(String page) {
		// Returns the page from the "Trovati" heading onward, or "" when the heading is absent. A
		// page with no results section then fails every contains check instead of matching values
		// echoed in the filter form.
		return page.contains("<h2>Trovati</h2>") ? page.substring(page.indexOf("<h2>Trovati</h2>")) : "";
	}

	@Test
	public void customQueriesAreAddedShownEditedAndDeleted() throws Exception {
		Browser b = admin();
		// The id q'1 holds a quote, so the test can check that it is stored unchanged and shown as
		// &#039; on pages.
		b.post("/insertQuery.do", "query_id", "q'1", "query_txt", "select * from TB_USERS where USER_ID like 'x%'");
		assertTrue(b.location, b.location.endsWith("/xweb-res/query/querylist.xwb"));
		b.post("/insertQuery.do", "query_id", "q2", "query_txt", "select 2");
		assertEquals("select * from TB_USERS where USER_ID like 'x%'", text("q'1"));
		String list = b.follow();
		assertTrue(list, list.contains("q&#039;1") && list.contains("select 2"));
		// Pulls out the href of the showQuery.do link whose text is q&#039;1, then undoes &amp;
		// and &#039; so the Browser requests the raw URL.
		String show = list.replaceFirst("(?s).*href=\"([^\"]*showQuery\\.do[^\"]*)\">q&#039;1<.*", "$1").replace("&amp;", "&").replace("&#039;", "'");
		String detail = b.get(show);
		assertTrue(detail, detail.contains("<h1>Query q&#039;1</h1>") && detail.contains("select * from TB_USERS where USER_ID like &#039;x%&#039;</textarea>"));
		// A query that matches no row must render the "Nessuna query trovata" message.
		String none = b.get("/showQuery.do?query=" + URLEncoder.encode("select QUERY_ID from TB_CUSTOM_QUERY where QUERY_ID = 'none'", "UTF-8"));
		assertTrue(none, none.contains("Nessuna query trovata"));

		// updateQuery.do takes upper-case parameter names and redirects to the detail page with
		// the values in its query string. saveQuery.do, further down, takes lower-case names and
		// redirects to the list.
		b.post("/updateQuery.do", "QUERY_ID", "q2", "QUERY_TXT", "select 22");
		assertEquals("select 22", text("q2"));
		assertTrue(b.location, b.location.endsWith("/xweb-res/query/query_detail.xwb?QUERY_ID=q2&QUERY_TXT=select+22"));
		assertTrue(b.follow().contains(">select 22</textarea>"));
		b.post("/saveQuery.do", "query_id", "q2", "query_txt", "select 222");
		assertEquals("select 222", text("q2"));
		assertTrue(b.location.endsWith("/xweb-res/query/querylist.xwb"));

		// Repeated querycheck parameters delete several ids in one request. The count query writes
		// q''1 to match the stored quote.
		b.post("/deleteQueries.do", "querycheck", "q'1", "querycheck", "q2");
		assertTrue(b.location.endsWith("/xweb-res/query/querylist.xwb"));
		assertEquals(0L, XWebServer.queryValue("select count(*) from TB_CUSTOM_QUERY where QUERY_ID in ('q''1', 'q2')"));
	}

	@Test
	public void aMissingNotNullColumnIsRefused() throws Exception {
		Browser b = admin();
		// query_id is left out, so the insert is refused. The message travels in the redirect's
		// errMsg parameter and is matched only as a prefix.
		b.post("/insertQuery.do", "query_txt", "select 3");
		assertTrue(b.location, b.location.contains("/xweb-res/query/querylist.xwb?errMsg=Il+valore+di+query_id+non+pu"));
		assertNull(XWebServer.queryValue("select QUERY_ID from TB_CUSTOM_QUERY where QUERY_TXT = 'select 3'"));
		assertTrue(b.follow().contains("Il valore di query_id non pu"));
	}

	@Test
	public void filtersFindUsersAndModulesWithEachOperator() throws Exception {
		Browser b = admin();
		// USER_ID xweb.a finds xweb.admin but not xweb.dev, and LASTNAME velop finds xweb.dev.
		// Given both, the next filter finds nothing, so conditions are combined with AND.
		String page = b.post("/filterUser.do", "USER_ID", "xweb.a");
		assertTrue(page, page.contains("<h1>Utenti</h1>") && found(page).contains("xweb.admin") && !found(page).contains("xweb.dev"));
		assertTrue(found(b.post("/filterUser.do", "LASTNAME", "velop")).contains("xweb.dev"));
		assertFalse(found(b.post("/filterUser.do", "LASTNAME", "velop", "USER_ID", "xweb.a")).contains("<li>"));
		page = found(b.post("/filterUser.do", "EMAIL", "xweb.dev@localhost.localdomain"));
		assertTrue(page.contains("xweb.dev") && !page.contains("xweb.admin"));
		// A partial EMAIL finds nothing while the full address matches, unlike the USER_ID and
		// LASTNAME fields.
		assertFalse(found(b.post("/filterUser.do", "EMAIL", "xweb.dev")).contains("<li>"));
		page = found(b.post("/filterModules.do", "MODULE_ID", "USE"));
		assertTrue(page, page.contains("USER user.module.title") && !page.contains("MODULES"));
		assertTrue(found(b.post("/filterModules.do", "TITLE", "cache.module")).contains("CACHE"));
	}

	@Test
	public void aQuoteInAFilterValueIsEscaped() throws Exception {
		// The doubled quote is SQL literal escaping, so the stored last name is D'Angelo.
		String insert = "insert into TB_USERS (USER_ID, USER_TYPE, LASTNAME) values ('t.dangelo', 'XWEB_USER', 'D''Angelo')";
		XWebServer.connect().createStatement().execute(insert);
		try {
			Browser b = admin();
			// D'Ang must still find D'Angelo and D'Angela must find nothing, which shows the quote
			// is matched as data.
			String page = b.post("/filterUser.do", "LASTNAME", "D'Ang");
			assertTrue(page, found(page).contains("t.dangelo D&#039;Angelo"));
			assertFalse(found(b.post("/filterUser.do", "LASTNAME", "D'Angela")).contains("<li>"));
		} finally {
			XWebServer.connect().createStatement().execute("delete from TB_USERS where USER_ID = 't.dangelo'");
		}
	}

	@Test
	public void aCommaInAQuotedValueDoesNotSplitIt() throws Exception {
		// An UPDATE becomes a SELECT of its SET columns, upper-cased, keeping the WHERE clause;
		// the comma inside 'x, y' and the escaped quote in 'it\'s' must not split the column list.
		// An INSERT becomes a SELECT of its columns, with each column paired with its value in the
		// WHERE: a = 'x, y' AND b = 2.
		assertEquals("SELECT A, B FROM t WHERE b = 1", new QueryParser("UPDATE t SET a = 'x, y', b = 'it\\'s' WHERE b = 1").getSelectQuery());
		assertEquals("SELECT a, b FROM t WHERE a = 'x, y' AND b = 2", new QueryParser("INSERT INTO t (a, b) VALUES ('x, y', 2)").getSelectQuery());
	}

	@Test
	public void aBackslashInAFilterValueIsKept() throws Exception {
		// The email is passed as a bound parameter, so the backslash is stored as one character.
		XWebServer.update("insert into TB_USERS (USER_ID, USER_TYPE, LASTNAME, EMAIL) values ('t.bs', 'XWEB_USER', 'Rossi', ?)", "sales\\it@localhost.localdomain");
		try {
			Browser b = admin();
			assertTrue(found(b.post("/filterUser.do", "EMAIL", "sales\\it@localhost.localdomain")).contains("t.bs Rossi"));
			// A value ending in a backslash must still give a normal 200 page.
			b.post("/filterUser.do", "EMAIL", "sales\\");
			assertEquals(200, b.status);
		} finally {
			XWebServer.update("delete from TB_USERS where USER_ID = 't.bs'");
		}
	}

	@Test
	public void dateFiltersGiveThePageItsRange() throws Exception {
		Browser b = admin();
		// 15/02/2024 gives the whole month, 01/02 to 29/02 because 2024 is a leap year. The
		// previous range ends 31/01 and the next begins 01/03.
		String page = b.get("/dateFilter.do?date=15/02/2024");
		assertTrue(page, page.contains("date_from = 01/02/2024") && page.contains("date_to = 29/02/2024")
				&& page.contains("last_date_to = 31/01/2024") && page.contains("next_date_from = 01/03/2024"));
		// Offsets of -1 and +1 widen the range by one month on each side, giving 01/01/2024 to
		// 31/03/2024.
		page = b.get("/dateFilter.do?date=15/02/2024&date_from_offset=-1&date_to_offset=1");
		assertTrue(page, page.contains("date_from = 01/01/2024") && page.contains("date_to = 31/03/2024"));
		SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
		Calendar c = Calendar.getInstance();
		String today = day.format(c.getTime());
		// Without a date the action uses today, with the range starting on the first of the
		// current month.
		c.set(Calendar.DATE, 1);
		page = b.get("/dateFilter.do");
		assertTrue(page, page.contains("date = " + today) && page.contains("date_from = " + day.format(c.getTime())));

		// simpleDateFilter defaults DATE2 to today, DATE1 to seven days earlier and MONTH to the
		// current month as MM/yyyy.
		page = b.get("/simpleDateFilter.do");
		c = Calendar.getInstance();
		c.add(Calendar.DATE, -7);
		assertTrue(page, page.contains("DATE2 = " + today) && page.contains("DATE1 = " + day.format(c.getTime()))
				&& page.contains("MONTH = " + new SimpleDateFormat("MM/yyyy").format(new Date())));
		page = b.get("/simpleDateFilter.do?DATE2=10/03/2023");
		// From DATE2 = 10/03/2023, DATE1 is seven days back: 03/03/2023.
		assertTrue(page, page.contains("DATE1 = 03/03/2023") && page.contains("DATE2 = 10/03/2023"));
		// A yyyy-MM-dd date does not match dd/MM/yyyy and produces the error message.
		assertTrue(b.get("/simpleDateFilter.do?DATE2=2023-03-10").contains("errMsg = Dati non validi"));
	}

	@Test
	public void testDriverInfoReportsTheDatabaseAndDriver() throws Exception {
		Browser b = admin();
		// The action prints its report to System.out, so the stream is captured in a buffer and
		// restored in finally even if a request throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			b.get("/testDriverInfo.do?datasource=xwebConfig");
			b.get("/testDriverInfo.do?datasource=hibernateXWeb");
		} finally {
			System.setOut(out);
		}
		assertEquals(200, b.status);
		String info = buffer.toString();
		assertTrue(info, info.contains("Info for datasource xwebConfig") && info.contains("DatabaseProductName: PostgreSQL")
				&& info.contains("DriverName: PostgreSQL JDBC Driver") && info.contains("Info for datasource hibernateXWeb"));
		// Splitting yields one more piece than there are matches, so length - 1 == 2 means each of
		// the two datasources printed its own report.
		assertEquals(2, info.split("DatabaseProductName: PostgreSQL").length - 1);
	}
}
