/*
 * Checks that uploaded documents are indexed for search and that results follow read permissions.
 * root creates a category and a document readable only by the DEBUG group. xweb.dev then finds the
 * document by a subject word, by its file name, or by text inside a Word file, while xweb.admin
 * finds nothing. Deleting the document removes it from the results.
 */
package com.raltetix.xweb.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.content.ContentTest;

public class SearchTest {
	private static final String P = "/xweb-res/documents/";

	/** creates a category readable by DEBUG and uploads a document into it; returns the category id */
	private static String uploadInNewCategory(Browser root, String category, String fileName, String content, String mimeType,
			String subject) throws Exception {
		// Opens the parent category's list before posting the new-category form, and later the new
		// category's list before uploading into it.
		root.get(P + "categorylist.xwb?categoryId=1");
		root.postMultipart(P + "insertCategory.do?submittingComponent=newCategory", "categoryId", "1", "NAME", category, "DESCRIPTION", "",
				"ENABLED", "T", "readGroups", "DEBUG", "writeGroups", "DEBUG", "readUsers", "", "writeUsers", "");
		// Takes the newest category with this name as the one just created.
		String cat = "" + XWebServer.queryValue("SELECT max(category_id) FROM tb_categories WHERE name = ?", category);
		root.get(P + "categorylist.xwb?categoryId=" + cat);
		// contentId -1 asks for a new document. The FILE value gives the file name and its
		// content, joined with colons after "file".
		root.postMultipart(P + "setDocument.do?submittingComponent=newDocument", "categoryId", cat, "contentId", "-1", "FILE",
				"file:" + fileName + ":" + content, "MIME_TYPE", mimeType, "locale", "it", "AUTORE", "me", "SOGGETTO", subject,
				"DESCRIZIONE", "", "CHIAVI", "", "readGroups", "DEBUG", "writeGroups", "DEBUG", "readUsers", "", "writeUsers", "");
		return cat;
	}

	@Test
	public void savedDocumentIsFoundByItsReadersOnlyUntilDeleted() throws Exception {
		Browser root = ContentTest.signedIn("root", "root");
		String cat = uploadInNewCategory(root, "Searched", "figures.txt", "numbers", "text/plain", "Quarterly figures");
		String doc = "" + XWebServer.queryValue("SELECT max(content_id) FROM tb_documents WHERE file_name = 'figures.txt'");

		Browser reader = ContentTest.signedIn("xweb.dev", "admin");
		// The lower-case query matches the subject "Quarterly figures".
		String page = reader.get("/xweb-res/search/search.xwb?q=quarterly");
		assertTrue(page, page.contains("Trovati: 1") && page.contains("contentId=" + doc) && page.contains("figures.txt"));
		assertTrue(reader.get("/xweb-res/search/search.xwb?q=figures.txt").contains("Trovati: 1"));
		assertTrue(reader.get("/xweb-res/search/search.xwb?q=unrelated").contains("Trovati: 0"));
		// %5B is "[", which the query parser rejects; the page reports the parse failure instead
		// of results.
		assertTrue("parse error", reader.get("/xweb-res/search/search.xwb?q=foo%5B").contains("Cannot parse"));
		// xweb.admin has no read permission on the category, so the same query finds nothing.
		assertTrue("no read permission", ContentTest.signedIn("xweb.admin", "admin").get("/xweb-res/search/search.xwb?q=quarterly").contains("Trovati: 0"));

		// After the delete the row is gone and the search no longer finds the document.
		root.post(P + "deleteDocument.do", "contentId", doc, "categoryId", cat, "delete", "true");
		assertEquals(null, XWebServer.queryValue("SELECT 1 FROM tb_documents WHERE content_id = ?", Integer.valueOf(doc)));
		assertTrue(reader.get("/xweb-res/search/search.xwb?q=quarterly").contains("Trovati: 0"));
	}

	@Test
	public void wordFileIsFoundByAWordOfItsText() throws Exception {
		// ISO-8859-1 maps each byte to one char, so the binary .doc passes through the String
		// upload unchanged.
		String doc = new String(IOUtils.toByteArray(getClass().getResourceAsStream("/minutes.doc")), StandardCharsets.ISO_8859_1);
		uploadInNewCategory(ContentTest.signedIn("root", "root"), "Word files", "minutes.doc", doc, "application/msword", "Minutes");
		// The word is searched in the text extracted from the Word file, not in its subject
		// "Minutes".
		String page = ContentTest.signedIn("xweb.dev", "admin").get("/xweb-res/search/search.xwb?q=zanzibarite");
		assertTrue(page, page.contains("Trovati: 1") && page.contains("minutes.doc"));
		assertTrue("no read permission", ContentTest.signedIn("xweb.admin", "admin").get("/xweb-res/search/search.xwb?q=zanzibarite").contains("Trovati: 0"));
	}
}
