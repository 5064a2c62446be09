/*
 * Drives the news, poll, diary and user-message pages end to end through a signed-in Browser, then
 * checks the results in two places: the redirect the server answers with, and the database rows
 * read through XWebServer.queryValue. The static helpers signedIn, submit, createNews and MINUTE
 * are also used by ExportTest. submit loads a form's page before posting the multipart request
 * that names the form in submittingComponent. createNews turns the redirect Location of a
 * successful create into the new content id, which later requests and SQL checks use.
 */
package com.raltetix.xweb.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;

public class ContentTest {
	/**
	 * Minute-precision pattern used to fill the date fields of the forms. ExportTest also uses it
	 * to build expected CSV cells, appending ":00" for the seconds the export writes.
	 */
	public static final SimpleDateFormat MINUTE = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/** renders the page of a webcomp form, then posts the form to its action */
	public static String submit(Browser b, String page, String form, String action, String... nameValues) throws Exception {
		// The form page is fetched first and must answer 200, so a failed render stops the test
		// here rather than showing up later as an unexpected redirect.
		b.get(page);
		assertEquals(200, b.status);
		// The form name travels in the query string, while the fields go in the multipart body.
		// The caller reads status and location from b afterwards.
		return b.postMultipart(action + "?submittingComponent=" + form, nameValues);
	}

	public static Browser signedIn(String user, String password) throws Exception {
		// Each call builds a new Browser with its own session, so two users can act side by side,
		// as root and the reader do in the poll test.
		Browser b = new Browser();
		b.login(user, password);
		return b;
	}

	/** creates a news through its form; returns its id */
	public static int createNews(Browser b, String title, Date publish, Date expiration, String users) throws Exception {
		// A null date is sent as an empty field. An empty users list is accepted here because
		// groupsList always carries XWEB_ADMIN; the dates test shows a form with neither users nor
		// groups is refused.
		submit(b, "/xweb-res/news/addnews.xwb", "addNews", "/xweb-res/news/createNews.do", "title", title, "subtitle", "sub", "body",
				"text of " + title, "publishDate", publish == null ? "" : MINUTE.format(publish), "expirationDate",
				expiration == null ? "" : MINUTE.format(expiration), "locale", "it", "usersList", users, "groupsList", "XWEB_ADMIN");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.contains("/xweb-res/news/newsdetail.xwb?NEWS_ID="));
		// Keeps only the digits after NEWS_ID=, so a Location ending in newsdetail.xwb?NEWS_ID=57
		// yields 57. The assertion above guarantees the marker is present before parsing.
		return Integer.parseInt(b.location.replaceFirst(".*NEWS_ID=(\\d+).*", "$1"));
	}

	static Object value(String sql, Object... params) throws Exception {
		// The Java type of the result follows the column. That is why count(*) results are
		// compared with longs such as 0L and 2L, while status_id is compared with an int.
		return XWebServer.queryValue(sql, params);
	}

	@Test
	public void newsIsCreatedListedUpdatedAndDeleted() throws Exception {
		Browser b = signedIn("root", "root");
		// The publish date is one hour ahead because the dates test shows a publish date in the
		// past is refused.
		int id = createNews(b, "First news", new Date(System.currentTimeMillis() + 3600000L), null, "");
		assertTrue(b.follow().contains("text of First news"));
		// A freshly created content has status 1. In the poll test, publishing moves a content to
		// status 4.
		assertEquals(1, value("SELECT status_id FROM tb_content WHERE content_id = ?", id));
		assertEquals("root", value("SELECT draft_user_id FROM tb_content WHERE content_id = ?", id));
		assertTrue(b.get("/xweb-res/news/newslist.xwb").contains("First news"));

		submit(b, "/xweb-res/news/editnews.xwb?NEWS_ID=" + id, "editNews", "/xweb-res/news/updateNews.do", "NEWS_ID", "" + id, "title",
				"Changed news", "subtitle", "", "body", "new text", "publishDate", "", "expirationDate", "", "locale", "en", "usersList",
				"xweb.dev", "groupsList", "XWEB_ADMIN");
		assertEquals(302, b.status);
		assertTrue(b.location.contains("newsdetail.xwb") && b.location.contains("NEWS_ID=" + id));
		assertEquals("Changed news", value("SELECT title FROM tb_news WHERE content_id = ?", id));
		assertEquals("en", value("SELECT language FROM tb_content WHERE content_id = ?", id));
		// Two permission rows, matching the one user (xweb.dev) and the one group (XWEB_ADMIN)
		// posted in the update.
		assertEquals(2L, value("SELECT count(*) FROM tb_content_permissions WHERE content_id = ?", id));

		int other = createNews(b, "Other news", null, null, "");
		// Repeating the newscheck parameter deletes several news in one request; both rows must be
		// gone afterwards.
		b.post("/xweb-res/news/deleteNews.do", "newscheck", "" + id, "newscheck", "" + other);
		assertTrue(b.location.endsWith("/xweb-res/news/newslist.xwb"));
		assertEquals(0L, value("SELECT count(*) FROM tb_content WHERE content_id IN (?, ?)", id, other));
		// With no newscheck at all, the action still answers with a redirect to the list instead
		// of failing.
		b.post("/xweb-res/news/deleteNews.do");
		assertEquals(302, b.status);
		assertTrue(b.location.endsWith("/xweb-res/news/newslist.xwb"));
	}

	@Test
	public void newsDatesAndReadersAreChecked() throws Exception {
		Browser b = signedIn("root", "root");
		long now = System.currentTimeMillis();
		// Each row holds a publish date, an expiration date, groupsList and a fragment the refused
		// page must show. The cases are: publish two minutes (120000 ms) in the past; expiration
		// two minutes in the past; expiration at +1 h before publish at +2 h; and no readers at
		// all.
		String[][] cases = { { MINUTE.format(new Date(now - 120000L)), "", "XWEB_ADMIN", "data di pubblicazione" },
				{ "", MINUTE.format(new Date(now - 120000L)), "XWEB_ADMIN", "data di scadenza non" },
				{ MINUTE.format(new Date(now + 7200000L)), MINUTE.format(new Date(now + 3600000L)), "XWEB_ADMIN", "posteriore" },
				{ "", "", "", "destinatari" } };
		for (String[] c : cases) {
			submit(b, "/xweb-res/news/addnews.xwb", "addNews", "/xweb-res/news/createNews.do", "title", "Refused", "subtitle", "",
					"body", "", "publishDate", c[0], "expirationDate", c[1], "locale", "it", "usersList", "", "groupsList", c[2]);
			// A refused create redirects back to the add page, and following that redirect shows
			// the message.
			assertTrue(b.location.endsWith("/xweb-res/news/addnews.xwb"));
			assertTrue(c[3], b.follow().contains(c[3]));
		}
		// None of the four refused attempts may have left a row behind.
		assertEquals(0L, value("SELECT count(*) FROM tb_news WHERE title = 'Refused'"));
	}

	@Test
	public void pictureIsUploadedAndRemoved() throws Exception {
		Browser b = signedIn("root", "root");
		int id = createNews(b, "Picture news", null, null, "");
		// Pictures uploaded by root land under upload/news/root in the web app. The finally block
		// deletes that folder whatever the assertions do.
		File dir = new File(XWebServer.WEBAPP, "upload/news/root");
		try {
			assertTrue(b.get("/xweb-res/news/upload.xwb?NEWS_ID=" + id + "&ALT=logo").contains("addImageNews.do?NEWS_ID=" + id));
			// The file part carries a name and text content. The bytes are not a real PNG; the
			// test only checks that they are stored and served back unchanged.
			b.postMultipart("/xweb-res/news/addImageNews.do?NEWS_ID=" + id + "&ALT=logo", "filePath", "file:logo.png:not really a png");
			assertTrue(b.location, b.location.contains("newsdetail.xwb?success=true&NEWS_ID=" + id));
			assertEquals("/upload/news/root/logo.png", value("SELECT url FROM tb_news_pictures WHERE content_id = ?", id));
			assertEquals("logo", value("SELECT alt FROM tb_news_pictures WHERE content_id = ?", id));
			assertEquals("not really a png", b.get("/upload/news/root/logo.png"));
			assertTrue(b.get("/xweb-res/news/newsdetail.xwb?NEWS_ID=" + id).contains("logo.png"));

			// picturecheck 0 selects the single picture just added. Afterwards no picture row may
			// remain for this news.
			b.post("/xweb-res/news/removePictureFromNews.do", "NEWS_ID", "" + id, "picturecheck", "0");
			assertTrue(b.location, b.location.contains("newsdetail.xwb?NEWS_ID=" + id));
			assertEquals(0L, value("SELECT count(*) FROM tb_news_pictures WHERE content_id = ?", id));
		} finally {
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	public void pollGetsAnswersAndOneVotePerReader() throws Exception {
		Browser b = signedIn("root", "root");
		// Only xweb.admin is listed as a reader and no group is given, so root, the author, has no
		// read permission on this poll.
		submit(b, "/xweb-res/poll/newpoll.xwb", "newPoll", "/xweb-res/poll/createPoll.do", "QUESTION", "Which?", "DESCRIPTION", "d",
				"QUESTION_TYPE", "1", "PUBLISH_DATE", "", "EXPIRATION_DATE", "", "usersList", "xweb.admin", "groupsList", "");
		assertTrue(b.location, b.location.contains("/xweb-res/poll/polldetail.xwb?"));
		// The id stays a string because it goes back into request parameters. SQL checks wrap it
		// with Integer.valueOf.
		String id = b.location.replaceFirst(".*POLL_ID=(\\d+).*", "$1");
		for (String answer : new String[] { "Yes", "No" }) {
			// Both answers start with INITIAL_HIT 2. The answers are stored by position, 0 for Yes
			// and 1 for No.
			submit(b, "/xweb-res/poll/polldetail.xwb?POLL_ID=" + id, "newAnswer", "/xweb-res/poll/createPollAnswer.do", "POLL_ID", id,
					"ANSWER_TEXT", answer, "INITIAL_HIT", "2");
			assertTrue(b.location.endsWith("/xweb-res/poll/polldetail.xwb?POLL_ID=" + id));
		}
		// ANSWERS_ID 1 is the answer at position 1: it is renamed to Maybe and its initial hits
		// reset to 0.
		b.post("/xweb-res/poll/updatePollAnswer.do", "POLL_ID", id, "ANSWERS_ID", "1", "ANSWER_TEXT", "Maybe", "INITIAL_HIT", "0");
		assertEquals("Maybe", value("SELECT answer_text FROM tb_poll_answers WHERE content_id = ? AND position = 1", Integer.valueOf(id)));
		submit(b, "/xweb-res/poll/editpoll.xwb?POLL_ID=" + id, "editPoll", "/xweb-res/poll/updatePoll.do", "POLL_ID", id, "QUESTION",
				"Which one?", "DESCRIPTION", "d", "QUESTION_TYPE", "1", "PUBLISH_DATE", "", "EXPIRATION_DATE", "", "usersList",
				"xweb.admin", "groupsList", "");
		assertEquals("Which one?", value("SELECT question FROM tb_polls WHERE content_id = ?", Integer.valueOf(id)));

		String hits = "SELECT hit FROM tb_poll_answers WHERE content_id = ? AND position = 0";
		Browser reader = signedIn("xweb.admin", "admin");
		reader.post("/xweb-res/poll/votePoll.do", "poll_id", id, "answer", "0");
		// The first vote is refused because the poll is not yet published.
		assertTrue("not published", reader.location.contains("voteRefused=true"));
		b.post("/xweb-res/poll/publishPoll.do", "WF_CONTENT_ID", id);
		// Publishing moves the poll to status 4, after which the reader's vote is accepted.
		assertEquals(4, value("SELECT status_id FROM tb_content WHERE content_id = ?", Integer.valueOf(id)));
		reader.post("/xweb-res/poll/votePoll.do", "poll_id", id, "answer", "0");
		assertFalse(reader.location.contains("voteRefused"));
		// The hit column counts only real votes: 1 after one vote, even though the answer started
		// with INITIAL_HIT 2.
		assertEquals(1L, value(hits, Integer.valueOf(id)));
		reader.post("/xweb-res/poll/votePoll.do", "poll_id", id, "answer", "0");
		assertTrue("second vote", reader.location.contains("voteRefused=true"));
		// Root is not among the poll's readers, so its vote is refused and hit stays 1.
		b.post("/xweb-res/poll/votePoll.do", "poll_id", id, "answer", "0");
		assertTrue("no read permission", b.location.contains("voteRefused=true"));
		assertEquals(1L, value(hits, Integer.valueOf(id)));
		// The shown total adds initial hits and votes: 2 for Yes, plus 0 for Maybe after the
		// reset, plus 1 vote, gives 3.
		assertTrue(b.get("/xweb-res/poll/polldetail.xwb?POLL_ID=" + id).contains("voti 3"));
		assertEquals("xweb.admin", value("SELECT user_id FROM tb_poll_voters WHERE content_id = ?", Integer.valueOf(id)));

		b.post("/xweb-res/poll/deletePoll.do", "pollscheck", id);
		// A null result means the query found no row, so the poll is gone.
		assertNull(value("SELECT question FROM tb_polls WHERE content_id = ?", Integer.valueOf(id)));
	}

	@Test
	public void diaryAndUserMessagesAreCreatedAndUpdated() throws Exception {
		Browser b = signedIn("root", "root");
		// Diary and user messages use the same fields. Each row gives the folder, new page, edit
		// page, form suffix, create action, update action and table, so one loop runs the same
		// create, edit and list checks on both.
		for (String[] k : new String[][] { { "diary", "newdiary", "editdiary", "Diary", "createDiary", "updateDiary", "tb_diary" },
				{ "usermessage", "newusermessage", "editusermessage", "UserMessage", "createUserMessage", "updateUserMessage", "tb_user_messages" } }) {
			submit(b, "/xweb-res/" + k[0] + "/" + k[1] + ".xwb", "new" + k[3], "/xweb-res/" + k[0] + "/" + k[4] + ".do", "subject", "Meeting",
					"messageDate", "01/02/2030", "message", "room 1", "publishDate", "", "expirationDate", "", "usersList", "",
					"groupsList", "XWEB_ADMIN");
			assertTrue(b.location, b.location.contains("/xweb-res/" + k[0] + "/" + k[2] + ".xwb?messageId="));
			// Both kinds redirect to their edit page with the new id in messageId, which the
			// update posts back as id.
			String id = b.location.replaceFirst(".*messageId=(\\d+).*", "$1");
			assertTrue(b.follow().contains("room 1"));
			submit(b, "/xweb-res/" + k[0] + "/" + k[2] + ".xwb?messageId=" + id, "edit" + k[3], "/xweb-res/" + k[0] + "/" + k[5] + ".do",
					"id", id, "subject", "Moved", "messageDate", "02/02/2030", "message", "room 2", "publishDate", "", "expirationDate", "",
					"usersList", "xweb.dev", "groupsList", "XWEB_ADMIN");
			assertEquals("room 2", value("SELECT message FROM " + k[6] + " WHERE content_id = ?", Integer.valueOf(id)));
			assertTrue(b.get("/xweb-res/" + k[0] + "/" + k[0] + "list.xwb").contains("Moved"));
		}
	}
}
