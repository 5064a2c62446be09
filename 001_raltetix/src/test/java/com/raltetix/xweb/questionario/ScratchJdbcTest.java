package com.raltetix.xweb.questionario;
import org.junit.Test;
import com.raltetix.test.Browser;
public class ScratchJdbcTest {
	@Test
	public void pages() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		b.post("/createQuestionario.do", "TITLE", "Q1", "PUBLISH_DATE", "01/01/2020 10:00", "EXPIRATION_DATE", "01/01/2030 10:00");
		b.get("/addSezione.do?ID=1"); b.get("/addDomanda.do?ID=1&sezione=0"); b.get("/addRisposta.do?ID=1&sezione=0"); b.get("/addRisposta.do?ID=1&sezione=0");
		b.post("/updateQuestionario.do", "ID", "1", "TITLE", "Q1", "PUBLISH_DATE", "01/01/2020 10:00", "EXPIRATION_DATE", "01/01/2030 10:00", "domanda.0.0.conNote", "true", "domanda.0.0.testo", "Come?", "risposta.0.0.testo", "bene", "sezione.0.rispostaMultipla", "true");
		java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/jdbc/edit.html"), b.get("/xweb-res/questionario/questionario.xwb?ID=1").getBytes());
		java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/jdbc/list.html"), b.get("/xweb-res/questionario/questionari.xwb").getBytes());
		java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/jdbc/compila.html"), b.get("/xweb-res/questionario/compila.xwb?ID=1").getBytes());
		java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/jdbc/users.html"), b.post("/filterUser.do", "USER_ID", "xweb").getBytes());
		java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/jdbc/range.html"), b.get("/dateFilter.do").getBytes());
		System.out.println("HEADERS " + b.headers);
	}
}
