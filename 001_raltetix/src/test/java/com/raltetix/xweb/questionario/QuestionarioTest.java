/*
 * Tests the questionnaire admin and user pages: creating and editing sections, questions and
 * answers, refusing bad dates, moving and removing items, filling a questionnaire in, deleting
 * several with their contents, sharing content ids with news items, and the XML folder listing.
 * create builds the same two-section questionnaire each time through the actions an admin uses.
 * texts and sections read the stored rows back as comma-joined strings in position order, so one
 * assertion checks both content and order.
 */
package com.raltetix.xweb.questionario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.content.ContentTest;

public class QuestionarioTest {

	private static Browser admin() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		return b;
	}

	/** creates a questionnaire with two sections: section 0 has questions A, B and answers x, y; section 1 question C */
	private static int create(Browser b, String title) throws Exception {
		// The redirect after creation carries the new ID and its WF_CONTENT_ID; the ID is taken
		// from it.
		b.post("/createQuestionario.do", "TITLE", title, "PUBLISH_DATE", "01/01/2020 10:00", "EXPIRATION_DATE", "01/01/2030 10:00");
		Matcher m = Pattern.compile("questionario\\.xwb\\?ID=(\\d+)&WF_CONTENT_ID=\\d+").matcher(b.location);
		assertTrue(b.location, m.find());
		String id = m.group(1);
		// Two addSezione calls create sections 0 and 1. The loop then adds two questions and two
		// answers to section 0 and one question to section 1, all still without text.
		b.get("/addSezione.do?ID=" + id);
		b.get("/addSezione.do?ID=" + id);
		for (String p : new String[] { "Domanda.do?sezione=0", "Domanda.do?sezione=0", "Risposta.do?sezione=0", "Risposta.do?sezione=0", "Domanda.do?sezione=1" }) {
			b.get("/add" + p + "&ID=" + id);
		}
		// Field names encode positions: sezione.S.titolo, domanda.S.Q.testo and
		// risposta.S.R.testo. Question 0.0 also gets a note prompt.
		b.post("/updateQuestionario.do", "ID", id, "TITLE", title, "PUBLISH_DATE", "01/01/2020 10:00", "EXPIRATION_DATE", "01/01/2030 10:00",
				"sezione.0.titolo", "S0", "sezione.1.titolo", "S1", "sezione.0.rispostaMultipla", "false", "domanda.0.0.testo", "A",
				"domanda.0.0.conNote", "true", "domanda.0.0.testoNote", "Perche?", "domanda.0.1.testo", "B", "risposta.0.0.testo", "x",
				"risposta.0.1.testo", "y", "domanda.1.0.testo", "C");
		assertTrue(b.location, b.location.endsWith("/xweb-res/questionario/questionario.xwb?WF_CONTENT_ID=" + content(id) + "&ID=" + id));
		return Integer.parseInt(id);
	}

	private static Object content(Object id) throws Exception {
		// Goes through toString so that both int ids and ids read from the URL work.
		return XWebServer.queryValue("select WF_CONTENT_ID from TB_QUESTIONARIO where ID = ?", Integer.valueOf(id.toString()));
	}

	private static String texts(String table, int id, int sezione) throws Exception {
		// string_agg returns null when no row matches, which tests use to show that a section is
		// empty or gone. Only the table name is concatenated; the ids are bound.
		return (String) XWebServer.queryValue("select string_agg(TESTO, ',' order by POSIZIONE) from " + table
				+ " where QUESTIONARIO_ID = ? and SEZIONE_ID = ?", id, sezione);
	}

	private static String sections(int id) throws Exception {
		return (String) XWebServer.queryValue("select string_agg(TITOLO, ',' order by POSITION) from TB_QUESTIONARIO_SEZIONE where ID_QUESTIONARIO = ?", id);
	}

	@Test
	public void createAndEditKeepOneRowPerPosition() throws Exception {
		Browser b = admin();
		int id = create(b, "Gradimento");
		// The questionnaire's content row belongs to module QUESTIONAR and stores the publish date
		// parsed from dd/MM/yyyy HH:mm.
		assertEquals("QUESTIONAR", XWebServer.queryValue("select MODULE_ID from TB_CONTENT where CONTENT_ID = ?", content(id)));
		assertEquals("2020-01-01 10:00:00.0", XWebServer.queryValue("select PUBLISH_DATE from TB_CONTENT where CONTENT_ID = ?", content(id)).toString());
		// Only question 0.1 is sent, yet the assertions below find every other section, question
		// and answer unchanged and not duplicated.
		b.post("/updateQuestionario.do", "ID", "" + id, "TITLE", "Gradimento 2", "PUBLISH_DATE", "02/01/2020 10:00", "EXPIRATION_DATE", "01/01/2030 10:00",
				"domanda.0.1.testo", "B2");
		assertEquals("Gradimento 2", XWebServer.queryValue("select TITLE from TB_QUESTIONARIO where ID = ?", id));
		assertEquals("S0,S1", sections(id));
		assertEquals("A,B2", texts("TB_QUESTIONARIO_DOMANDA", id, 0));
		assertEquals("x,y", texts("TB_QUESTIONARIO_RISPOSTE", id, 0));
		assertEquals("C", texts("TB_QUESTIONARIO_DOMANDA", id, 1));
		String page = b.get("/xweb-res/questionario/questionario.xwb?ID=" + id);
		assertTrue(page, page.contains("name=\"domanda.0.1.testo\" value=\"B2\"") && page.contains("value=\"02/01/2020 10:00\""));
		assertTrue(b.get("/xweb-res/questionario/questionari.xwb").contains("Gradimento 2"));
	}

	@Test
	public void badDatesAreRefused() throws Exception {
		Browser b = admin();
		Object before = XWebServer.queryValue("select count(*) from TB_QUESTIONARIO");
		// A yyyy-MM-dd date fails to parse. The redirect carries the error and, as
		// WF_PUBLISH_DATE, the value that was submitted.
		b.post("/createQuestionario.do", "TITLE", "Errato", "PUBLISH_DATE", "2020-01-01", "EXPIRATION_DATE", "01/01/2030 10:00");
		assertTrue(b.location, b.location.contains("/xweb-res/questionario/questionari.xwb?errMsg=Errore+nel+formato+della+data")
				&& b.location.contains("WF_PUBLISH_DATE=2020-01-01"));
		// A publish date after the expiration date is also refused; neither attempt adds a row.
		b.post("/createQuestionario.do", "TITLE", "Errato", "PUBLISH_DATE", "01/01/2030 10:00", "EXPIRATION_DATE", "01/01/2020 10:00");
		assertTrue(b.location, b.location.contains("questionari.xwb?errMsg="));
		assertEquals(before, XWebServer.queryValue("select count(*) from TB_QUESTIONARIO"));
		// The refused form is shown again with the dates the user entered.
		assertTrue(b.follow().contains("value=\"01/01/2030 10:00\""));
	}

	@Test
	public void movesSwapAndStopAtTheEndsOfAList() throws Exception {
		Browser b = admin();
		int id = create(b, "Ordine");
		// Moving question 0 to position 1 swaps A and B.
		b.get("/moveDomanda.do?ID=" + id + "&sezione=0&domanda=0&to=1");
		assertEquals("B,A", texts("TB_QUESTIONARIO_DOMANDA", id, 0));
		b.get("/moveRisposta.do?ID=" + id + "&sezione=0&risposta=1&to=0");
		assertEquals("y,x", texts("TB_QUESTIONARIO_RISPOSTE", id, 0));
		// Moving a section carries its questions and answers with it: section 1 now holds B,A and
		// y,x, and section 0 holds C.
		b.get("/moveSezione.do?ID=" + id + "&sezione=0&to=1");
		assertEquals("S1,S0", sections(id));
		assertEquals("C", texts("TB_QUESTIONARIO_DOMANDA", id, 0));
		assertEquals("B,A", texts("TB_QUESTIONARIO_DOMANDA", id, 1));
		// Each move past either end of its list is refused with an errMsg redirect back to the
		// same questionnaire.
		for (String end : new String[] { "moveSezione.do?sezione=0&to=-1", "moveSezione.do?sezione=1&to=2", "moveDomanda.do?sezione=1&domanda=1&to=2",
				"moveRisposta.do?sezione=1&risposta=0&to=-1" }) {
			b.get("/" + end + "&ID=" + id);
			assertTrue(b.location, b.location.contains("questionario.xwb?errMsg=") && b.location.endsWith("&ID=" + id));
		}
		// With no target parameters, changeSezionePosition leaves the order as it was.
		b.get("/changeSezionePosition.do?ID=" + id);
		assertEquals("S1,S0", sections(id));
		assertEquals("B,A", texts("TB_QUESTIONARIO_DOMANDA", id, 1));
		assertEquals("y,x", texts("TB_QUESTIONARIO_RISPOSTE", id, 1));
		// Removing question 0 and answer 1 of section 1 leaves A and y.
		b.get("/removeDomanda.do?ID=" + id + "&sezione=1&domanda=0");
		b.get("/removeRisposta.do?ID=" + id + "&sezione=1&risposta=1");
		assertEquals("A", texts("TB_QUESTIONARIO_DOMANDA", id, 1));
		assertEquals("y", texts("TB_QUESTIONARIO_RISPOSTE", id, 1));
		// After section 0 is removed, the remaining section becomes 0 and keeps its question A.
		b.get("/removeSezione.do?ID=" + id + "&sezione=0");
		assertEquals("S0", sections(id));
		assertEquals("A", texts("TB_QUESTIONARIO_DOMANDA", id, 0));
		assertNull(texts("TB_QUESTIONARIO_DOMANDA", id, 1));
	}

	@Test
	public void aUserFillsItInAndSeesTheAnswers() throws Exception {
		Browser b = admin();
		int id = create(b, "Compilami");
		String form = b.get("/xweb-res/questionario/compila.xwb?ID=" + id);
		// Answer fields are named risposta.ID.S.Q, and each option's value is the answer's index.
		// Note fields are named note.ID.S.Q.
		String q = "risposta." + id + ".0.";
		assertTrue(form, form.contains("action=\"/compilaQuestionario.do\"") && form.contains("<h1>Compilami</h1>")
				&& form.contains("type=\"radio\" name=\"" + q + "0\" value=\"1\"") && form.contains("name=\"note." + id + ".0.0\""));
		assertFalse(form.contains("checked"));
		// Question 0 gets answer 1 with a note and question 1 gets answer 0, giving two result
		// rows for root.
		b.post("/compilaQuestionario.do", "ID", "" + id, q + "0", "1", "note." + id + ".0.0", "ottimo", q + "1", "0");
		assertTrue(b.location, b.location.endsWith("/xweb-res/questionario/compila.xwb?ID=" + id));
		assertEquals(2L, XWebServer.queryValue("select count(*) from TB_QUESTIONARIO_ESITO where QUESTIONARIO = ? and USERNAME = 'root'", id));
		// A second submission gives question 0 answer 0 with the note buono, and its stored row
		// then reads 0:buono.
		b.post("/compilaQuestionario.do", "ID", "" + id, q + "0", "0", "note." + id + ".0.0", "buono");
		assertEquals("0:buono", XWebServer.queryValue("select RISPOSTA || ':' || NOTE from TB_QUESTIONARIO_ESITO where QUESTIONARIO = ? and DOMANDA = 0", id));
		form = b.follow();
		assertTrue(form, form.contains("name=\"" + q + "0\" value=\"0\" checked") && form.contains("value=\"buono\""));
		// Question 1 was left out of the second submission, so the form no longer shows it
		// answered with 0.
		assertFalse(form.contains("name=\"" + q + "1\" value=\"0\" checked"));
	}

	@Test
	public void deletesSeveralWithTheirContents() throws Exception {
		Browser b = admin();
		int one = create(b, "Uno"), two = create(b, "Due");
		Object content = content(one);
		// Repeated questionaricheck values delete both questionnaires. Each also loses its content
		// row, sections, questions and answers.
		b.post("/deleteQuestionari.do", "questionaricheck", "" + one, "questionaricheck", "" + two);
		assertTrue(b.location.endsWith("/xweb-res/questionario/questionari.xwb"));
		assertEquals(0L, XWebServer.queryValue("select count(*) from TB_QUESTIONARIO where ID in (?, ?)", one, two));
		assertNull(XWebServer.queryValue("select CONTENT_ID from TB_CONTENT where CONTENT_ID = ?", content));
		assertNull(sections(one));
		assertNull(texts("TB_QUESTIONARIO_DOMANDA", two, 1));
		assertNull(texts("TB_QUESTIONARIO_RISPOSTE", one, 0));
	}

	@Test
	public void contentIdsStayApartFromTheHibernateContents() throws Exception {
		Browser b = admin();
		int news = ContentTest.createNews(b, "Prima", null, null, "");
		int id = create(b, "Tra due news");
		// Questionnaire and news contents draw ids from one sequence: created after news n, the
		// questionnaire gets n + 1 and the next news gets n + 2.
		assertEquals(news + 1, ((Number) content(id)).intValue());
		assertEquals(news + 2, ContentTest.createNews(b, "Dopo", null, null, ""));
	}

	@Test
	public void xmlFileListListsAFolder() throws Exception {
		// A temporary folder with one file and one subfolder. The listing must give the file with
		// its absolute path as url, and the subfolder as a dir entry.
		File dir = Files.createTempDirectory("xmlfiles").toFile();
		new File(dir, "a.xml").createNewFile();
		new File(dir, "sub").mkdir();
		String xml = admin().get("/xweb-res/questionario/xmlfiles.xwb?folder=" + dir.getAbsolutePath());
		assertTrue(xml, xml.contains("<file name=\"a.xml\" url=\"" + dir.getAbsolutePath() + "/a.xml\"/>") && xml.contains("<dir name=\"sub\""));
	}
}
