package com.raltetix.xweb.workflowmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.content.ContentTest;

public class WorkflowTest {
	/** the SMTP server of the start configuration */
	private static GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@BeforeClass
	public static void startSmtp() {
		smtp.start();
	}

	@AfterClass
	public static void stopSmtp() {
		smtp.stop();
	}

	/** the delivered copies of the mail with this subject (one per recipient, bcc included), waiting for at least copies */
	private static List<MimeMessage> mails(String subject, int copies) throws Exception {
		// Up to 150 rounds, 100 ms apart (about 15 seconds), each rebuilding the list from every
		// received message; one copy arrives per recipient, so one To and one Cc address give 2.
		List<MimeMessage> result = new ArrayList<MimeMessage>();
		for (int i = 0; i < 150 && result.size() < copies; i++) {
			Thread.sleep(100);
			result.clear();
			for (MimeMessage m : smtp.getReceivedMessages())
				if (subject.equals(m.getSubject()))
					result.add(m);
		}
		assertTrue(subject, result.size() >= copies);
		return result;
	}

	private static String[] addresses(Address[] addresses) {
		// A TreeSet sorts and drops duplicates, so results compare with the sorted expected arrays
		// whatever order the headers use; null gives an empty array.
		TreeSet<String> result = new TreeSet<String>();
		for (int i = 0; addresses != null && i < addresses.length; i++)
			result.add(addresses[i].toString());
		return result.toArray(new String[result.size()]);
	}

	private static Object status(int id) throws Exception {
		return XWebServer.queryValue("SELECT status_id FROM tb_content WHERE content_id = ?", id);
	}

	/** wakes the workflow thread and waits for the content's status */
	private static void awaitStatus(int id, int status) throws Exception {
		// notify wakes a thread waiting on the manager's monitor and must be called holding that
		// monitor, otherwise Java throws IllegalMonitorStateException.
		NewWorkflowManager manager = (NewWorkflowManager) XWebServer.context().getServletContext().getAttribute(NewWorkflowManager.CONTEXT_ATTR_NAME);
		// Up to 100 rounds, 100 ms apart (about ten seconds).
		for (int i = 0; i < 100 && !Integer.valueOf(status).equals(status(id)); i++) {
			synchronized (manager) {
				manager.notify();
			}
			Thread.sleep(100);
		}
		assertEquals(status, status(id));
	}

	@Test
	public void approvedNewsIsPublishedOnItsDateAndMailed() throws Exception {
		Browser b = ContentTest.signedIn("xweb.admin", "admin");
		int id = ContentTest.createNews(b, "Due", new Date(), null, "");
		// Later is dated an hour ahead, so it must still be approved (3) when Due is published.
		int later = ContentTest.createNews(b, "Later", new Date(System.currentTimeMillis() + 3600000L), null, "");
		MimeMessage created = mails("News created: Due", 2).get(0);
		assertArrayEquals(new String[] { "xweb.admin@localhost.localdomain" }, addresses(created.getRecipients(Message.RecipientType.TO)));
		assertArrayEquals(new String[] { "news@localhost.localdomain" }, addresses(created.getRecipients(Message.RecipientType.CC)));
		assertEquals("xweb@localhost.localdomain", created.getFrom()[0].toString());

		for (int content : new int[] { id, later }) {
			b.post("/xweb-res/news/releaseNews.do", "WF_CONTENT_ID", "" + content);
			assertTrue(b.location.endsWith("/xweb-res/news/newslist.xwb"));
			b.post("/xweb-res/news/approveNews.do", "WF_CONTENT_ID", "" + content);
			assertEquals(3, status(content));
		}
		assertEquals("xweb.admin", XWebServer.queryValue("SELECT approve_user_id FROM tb_content WHERE content_id = ?", id));
		MimeMessage approved = mails("News approved: Due", 2).get(0);
		assertArrayEquals(new String[] { "xweb.admin@localhost.localdomain", "xweb.dev@localhost.localdomain" },
				addresses(approved.getRecipients(Message.RecipientType.TO)));
		assertArrayEquals(new String[] { "xweb.admin@localhost.localdomain" }, addresses(approved.getRecipients(Message.RecipientType.CC)));

		awaitStatus(id, 4);
		assertEquals(3, status(later));
		MimeMessage published = mails("News published: Due", 2).get(0);
		assertArrayEquals(new String[] { "xweb.admin@localhost.localdomain", "xweb.dev@localhost.localdomain" },
				addresses(published.getRecipients(Message.RecipientType.TO)));
		// The body may be a plain string or multipart; in the second case the first part is
		// compared.
		assertEquals("text of Due", published.getContent() instanceof String ? published.getContent()
				: ((javax.mail.Multipart) published.getContent()).getBodyPart(0).getContent());
		assertTrue(Arrays.asList(smtp.getReceivedMessagesForDomain("xweb.dev@localhost.localdomain")).stream()
				.anyMatch(m -> { try { return m.getSubject().equals("News published: Due"); } catch (Exception e) { return false; } }));
	}

	@Test
	public void publishedNewsPastItsExpirationIsExpired() throws Exception {
		Browser b = ContentTest.signedIn("xweb.admin", "admin");
		// The expiration starts an hour ahead and is moved one minute into the past after
		// publishing, so the workflow thread expires it.
		int id = ContentTest.createNews(b, "Short lived", null, new Date(System.currentTimeMillis() + 3600000L), "");
		b.post("/xweb-res/news/publishNews.do", "WF_CONTENT_ID", "" + id);
		assertEquals(4, status(id));
		// RETURNING 1 gives the update a result, so it can run through queryValue.
		XWebServer.queryValue("UPDATE tb_content SET expiration_date = now() - interval '1 minute' WHERE content_id = ? RETURNING 1", id);
		awaitStatus(id, 5);
		assertArrayEquals(new String[] { "xweb.admin@localhost.localdomain" },
				addresses(mails("News expired: Short lived", 1).get(0).getRecipients(Message.RecipientType.TO)));
	}

	@Test
	public void statusChangeNeedsTheModuleFunction() throws Exception {
		Browser b = ContentTest.signedIn("root", "root");
		int id = ContentTest.createNews(b, "Not approved", null, null, "");
		// The grant is removed for this request and put back in the finally block even if an
		// assertion fails.
		String grant = "FROM tb_group_function WHERE group_id = 'XWEB_ADMIN' AND module_id = 'NEWS' AND function_id = 'APPROVE'";
		XWebServer.queryValue("DELETE " + grant + " RETURNING 1");
		try {
			b.post("/xweb-res/news/approveNews.do", "WF_CONTENT_ID", "" + id);
			// Without the function the approval is refused with an errMsg redirect and the status
			// stays 1.
			assertTrue(b.location, b.location.contains("/xweb-res/news/newslist.xwb?errMsg="));
			assertEquals(1, status(id));
		} finally {
			XWebServer.queryValue("INSERT INTO tb_group_function (group_id, module_id, function_id) VALUES ('XWEB_ADMIN', 'NEWS', 'APPROVE') RETURNING 1");
		}
		b.post("/xweb-res/news/approveNews.do", "WF_CONTENT_ID", "" + id);
		assertEquals(3, status(id));
	}

	@Test
	public void workflowsCreatedAtOnceGetTheirOwnIds() throws Exception {
		XWebServer.start();
		Timestamp from = new Timestamp(System.currentTimeMillis()), to = new Timestamp(from.getTime() + 3600000L);
		// Autocommit is turned off below, so each creation stays in an open transaction.
		final Connection first = XWebServer.connect(), second = XWebServer.connect();
		// the first creation is still open while the second one runs, and ends a moment later
		Thread end = new Thread() {
			public void run() {
				try {
					// The rollback a second later ends the first transaction, so the second
					// creation can finish even if it waits on the first.
					Thread.sleep(1000);
					first.rollback();
				} catch (Exception e) {
				}
			}
		};
		try {
			first.setAutoCommit(false);
			second.setAutoCommit(false);
			int a = WFContentStatus.createWFInfo("root", first, from, to, "QUESTIONAR");
			end.start();
			// The second id must differ from the first even though the first is not committed yet.
			assertNotEquals(a, WFContentStatus.createWFInfo("root", second, from, to, "QUESTIONAR"));
			second.rollback();
		} finally {
			// Joining before closing keeps the thread's rollback from running on a closed
			// connection.
			end.join();
			first.close();
			second.close();
		}
	}
}
