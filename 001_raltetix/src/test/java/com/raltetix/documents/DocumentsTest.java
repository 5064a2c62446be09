/*
 * Runs end-to-end tests of the documents module. Each test logs in through Browser, drives the
 * module's pages and .do actions under P, then checks rows through XWebServer.queryValue and saved
 * files under the documentDir context parameter. The helpers create categories and documents the
 * way the forms do, then find the new row by name with max(), so the newest row of that name is
 * taken. The tests rely on the seeded users root, xweb.dev and xweb.admin and on category 1 as the
 * root category.
 */
package com.raltetix.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;

public class DocumentsTest {
	static final String P = "/xweb-res/documents/";

	/** root, or a seeded administrator (installed with password admin): xweb.dev (also in group DEBUG) or xweb.admin */
	static Browser as(String user) throws Exception {
		Browser b = new Browser();
		// Only root logs in with its own name as password. Every other user is given "admin".
		b.login(user, user.equals("root") ? "root" : "admin");
		return b;
	}

	static Object value(String sql, Object... params) throws Exception {
		return XWebServer.queryValue(sql, params);
	}

	static int id(String sql, Object... params) throws Exception {
		// Goes through Number so the single value can be any numeric column type the query
		// returns.
		return ((Number) value(sql, params)).intValue();
	}

	static File file(String savedName) {
		// Resolves saved names against the documentDir context parameter; file("") is that folder
		// itself.
		return new File(XWebServer.context().getInitParameter("documentDir"), savedName);
	}

	/** a subcategory through the page's form; returns its id */
	static int category(Browser b, int parent, String name, String readGroups, String writeGroups) throws Exception {
		// The page is loaded before posting, as the form would be.
		b.get(P + "categorylist.xwb?categoryId=" + parent);
		b.postMultipart(P + "insertCategory.do?submittingComponent=newCategory", "categoryId", "" + parent, "NAME", name,
				"DESCRIPTION", name, "ENABLED", "T", "readGroups", readGroups, "writeGroups", writeGroups, "readUsers", "", "writeUsers", "");
		return id("SELECT max(category_id) FROM tb_categories WHERE name = ?", name);
	}

	/** a new document (contentId -1) or a new version, through the page's upload form; returns the document id */
	static int upload(Browser b, int cat, int contentId, String name, String content, String readGroups, String writeGroups, String readUsers) throws Exception {
		// A contentId below 0 opens the category page and submits as newDocument. Any other value
		// opens the document page and submits as newVersion.
		b.get(contentId < 0 ? P + "categorylist.xwb?categoryId=" + cat : P + "document.xwb?categoryId=" + cat + "&contentId=" + contentId);
		b.postMultipart(P + "setDocument.do?submittingComponent=" + (contentId < 0 ? "newDocument" : "newVersion"), "categoryId", "" + cat,
				"contentId", "" + contentId, "FILE", "file:" + name + ":" + content, "MIME_TYPE", "text/plain", "locale", "it", "AUTORE", "me",
				"SOGGETTO", "subject of " + name, "DESCRIZIONE", "", "CHIAVI", "", "readGroups", readGroups, "writeGroups", writeGroups,
				"readUsers", readUsers, "writeUsers", "");
		// A successful upload answers with a 302 redirect.
		assertEquals(302, b.status);
		// A new version keeps its document id, so for report.txt the second call returns the same
		// id as the first.
		return id("SELECT max(content_id) FROM tb_documents WHERE file_name = ?", name);
	}

	@Test
	public void aGroupMemberListsAndDownloadsBothVersionsAnotherUserIsRefused() throws Exception {
		Browser admin = as("root");
		int cat = category(admin, 1, "Reports", "DEBUG", "");
		int doc = upload(admin, cat, -1, "report.txt", "first text", "DEBUG", "", "");
		assertEquals(doc, upload(admin, cat, doc, "report.txt", "second text", "", "", ""));
		assertTrue(admin.location.contains("categorylist.xwb?categoryId=" + cat));
		assertEquals(2, id("SELECT last_version_number FROM tb_documents WHERE content_id = ?", doc));
		assertEquals("first text", new String(Files.readAllBytes(file(cat + "/D" + doc + ".V1.report.txt").toPath())));
		assertEquals("second text", new String(Files.readAllBytes(file(cat + "/D" + doc + ".V2.report.txt").toPath())));
		assertEquals(cat + "/D" + doc + ".V2.report.txt", value("SELECT saved_file_name FROM tb_document_versions WHERE document_id = ? AND version_number = 2", doc));
		// a version whose file can't be written is not recorded
		file(cat + "/D" + doc + ".V3.report.txt").mkdir();
		upload(admin, cat, doc, "report.txt", "third text", "", "", "");
		assertEquals(2, id("SELECT last_version_number FROM tb_documents WHERE content_id = ?", doc));

		Browser member = as("xweb.dev");
		String page = member.get(P + "categorylist.xwb?categoryId=" + cat);
		// The listing links each version by versionId, so V1 and V2 both appear.
		assertTrue(page, page.contains("report.txt") && page.contains("versionId=1\">V1</a>") && page.contains("versionId=2\">V2</a>"));
		member.get("/getDocument.do?contentId=" + doc + "&versionId=1");
		assertEquals("first text", new String(member.bytes));
		assertTrue(member.headers.get("Content-Type").get(0).startsWith("text/plain"));
		member.get("/getDocument.do?contentId=" + doc);
		assertEquals("second text", new String(member.bytes));

		Browser other = as("xweb.admin");
		assertFalse(other.get(P + "categorylist.xwb?categoryId=" + cat).contains("report.txt"));
		other.get("/getDocument.do?contentId=" + doc + "&versionId=1");
		// A refused download gives an empty body.
		assertEquals(0, other.bytes.length);
	}

	@Test
	public void categoriesAreCreatedRenamedDisabledMovedAndDeletedUnlessAMenuLinksThem() throws Exception {
		Browser admin = as("root");
		int a = category(admin, 1, "Archive", "DEBUG", "DEBUG");
		assertEquals(1, id("SELECT parent_id FROM tb_categories WHERE category_id = ?", a));
		assertEquals(Boolean.TRUE, value("SELECT write_permission FROM tb_category_permissions WHERE category_id = ? AND principal = 'DEBUG' AND principal_type = 'GROUP'", a));
		String form = admin.get(P + "categorylist.xwb?categoryId=" + a);
		// The form lists permissions with a trailing comma and shows root among the readers,
		// though no users were sent.
		assertTrue(form, form.contains("\"readGroups\" value=\"DEBUG,\"/> in scrittura <input name=\"writeGroups\" value=\"DEBUG,\"") && form.contains("\"readUsers\" value=\"root,\""));
		// A second category of the same name under the same parent is not created; the followed
		// page reports categoryExists.
		assertEquals(a, category(admin, 1, "Archive", "", ""));
		assertTrue(admin.follow().contains("categoryExists"));

		admin.post(P + "setCategoryName.do", "currentCategoryId", "" + a, "categoryId", "" + a, "name", "Archive 2", "description", "d",
				"enabled", "true", "readGroups", "", "writeGroups", "", "readUsers", "xweb.admin", "writeUsers", "");
		assertEquals("Archive 2", value("SELECT name FROM tb_categories WHERE category_id = ?", a));
		// Saving the name also replaces the permissions: one row is left, xweb.admin as reader
		// without write.
		assertEquals(1, id("SELECT count(*) FROM tb_category_permissions WHERE category_id = ?", a));
		assertEquals(Boolean.FALSE, value("SELECT write_permission FROM tb_category_permissions WHERE category_id = ? AND principal = 'xweb.admin' AND principal_type = 'USER'", a));

		int sub = category(admin, a, "Archive sub", "", "");
		// RECURSIVE "tutte" disables the subcategory as well, so neither id is still enabled.
		admin.post(P + "setCategoryStatus.do", "categoryId", "" + a, "OPERATION", "disable", "RECURSIVE", "tutte");
		assertTrue(admin.location.endsWith("categorylist.xwb?categoryId=1"));
		assertEquals(0, id("SELECT count(*) FROM tb_categories WHERE category_id IN (?, ?) AND enabled", a, sub));

		int other = category(admin, 1, "Other", "", "");
		admin.post(P + "moveCategory.do", "currentCategoryId", "" + sub, "parentId", "" + other, "parentCurrentCategoryId", "" + a, "categoryId", "" + sub);
		assertEquals(other, id("SELECT parent_id FROM tb_categories WHERE category_id = ?", sub));
		admin.post(P + "moveCategory.do", "currentCategoryId", "" + other, "parentId", "" + sub, "parentCurrentCategoryId", "1", "categoryId", "" + other);
		assertEquals(1, id("SELECT parent_id FROM tb_categories WHERE category_id = ?", other));

		// A menu item pointing at the category must block its deletion. RETURNING 1 gives
		// queryValue a value to read back.
		XWebServer.queryValue("INSERT INTO tb_menu_items (menu_item_id, item_type, category_id, enabled, marked, external_link, target_link) VALUES ('docsmenu', 'CATEGORY', ?, 'T', 'F', false, false) RETURNING 1", other);
		admin.post(P + "deleteCategory.do", "categoryId", "" + other);
		assertTrue(admin.location.contains("errMsg=categoryLinkedToMenu"));
		assertEquals(other, id("SELECT category_id FROM tb_categories WHERE category_id = ?", other));
		XWebServer.queryValue("DELETE FROM tb_menu_items WHERE menu_item_id = 'docsmenu' RETURNING 1");
		admin.post(P + "deleteCategory.do", "categoryId", "" + other);
		assertTrue(admin.location.endsWith("categorylist.xwb?categoryId=1"));
		// Deleting other removes its subcategory sub too.
		assertNull(value("SELECT 1 FROM tb_categories WHERE category_id IN (?, ?)", other, sub));
		assertTrue(admin.get(P + "categorylist.xwb").contains("Categoria Root"));
	}

	@Test
	public void readNeedsAUserOrGroupPermissionAndDeleteNeedsWrite() throws Exception {
		Browser admin = as("root"), user = as("xweb.admin"), member = as("xweb.dev");
		int cat = category(admin, 1, "Rules", "", "");
		// xweb.admin gets read access only through readUsers. xweb.dev has no permission at all.
		int doc = upload(admin, cat, -1, "rules.txt", "rules", "", "", "xweb.admin");
		user.get("/getDocument.do?contentId=" + doc);
		assertEquals("rules", new String(user.bytes));
		member.get("/getDocument.do?contentId=" + doc);
		assertEquals(0, member.bytes.length);
		int shared = upload(admin, cat, -1, "shared.txt", "shared", "ADMIN,XWEB_ADMIN", "XWEB_ADMIN", "");
		// A group named in readGroups but not in writeGroups is stored with write_permission
		// false.
		assertEquals(Boolean.FALSE, value("SELECT write_permission FROM tb_content_permissions WHERE content_id = ? AND principal = 'ADMIN'", shared));

		// xweb.admin can read but not write, so the delete is refused and the file stays.
		user.post(P + "deleteDocument.do", "contentId", "" + doc, "categoryId", "" + cat, "delete", "true");
		assertTrue(user.location.contains("errMsg="));
		assertTrue(file(cat + "/D" + doc + ".V1.rules.txt").exists());

		// Adding the DEBUG group gives xweb.dev read access; removing it takes the access away
		// again.
		admin.post(P + "addGroupDocument.do", "contentId", "" + doc, "categoryId", "" + cat, "group_id", "DEBUG");
		member.get("/getDocument.do?contentId=" + doc);
		assertEquals("rules", new String(member.bytes));
		admin.post(P + "removeGroupDocument.do", "contentId", "" + doc, "categoryId", "" + cat, "group_id", "DEBUG");
		member.get("/getDocument.do?contentId=" + doc);
		assertEquals(0, member.bytes.length);

		admin.get(P + "document.xwb?categoryId=" + cat + "&contentId=" + doc);
		// The edit replaces the permission lists, so xweb.admin loses read access while DEBUG
		// members gain write.
		admin.postMultipart(P + "editDocument.do?submittingComponent=editDocument", "categoryId", "" + cat, "contentId", "" + doc,
				"locale", "en", "AUTORE", "me", "SOGGETTO", "new subject", "DESCRIZIONE", "", "CHIAVI", "k", "readGroups", "DEBUG",
				"writeGroups", "DEBUG", "readUsers", "root", "writeUsers", "root");
		assertTrue(admin.location.contains("document.xwb?contentId=" + doc));
		assertEquals("new subject", value("SELECT subject FROM tb_documents WHERE content_id = ?", doc));
		assertEquals("en", value("SELECT language FROM tb_content WHERE content_id = ?", doc));
		user.get("/getDocument.do?contentId=" + doc);
		assertEquals(0, user.bytes.length);
		// xweb.dev now deletes through the DEBUG group's write permission, which removes both the
		// row and the saved file.
		member.post(P + "deleteDocument.do", "contentId", "" + doc, "categoryId", "" + cat, "delete", "true");
		assertTrue(member.location.endsWith("categorylist.xwb?categoryId=" + cat));
		assertNull(value("SELECT 1 FROM tb_documents WHERE content_id = ?", doc));
		assertFalse(file(cat + "/D" + doc + ".V1.rules.txt").exists());
	}

	@Test
	public void aUserWithoutWritePermissionCannotEditTheDocument() throws Exception {
		Browser admin = as("root"), user = as("xweb.admin");
		int cat = category(admin, 1, "Notes", "", "");
		int doc = upload(admin, cat, -1, "notes.txt", "notes", "", "", "xweb.admin");
		int own = upload(admin, cat, -1, "own.txt", "own", "XWEB_ADMIN", "XWEB_ADMIN", "");
		// Each pass posts an edit for one document. The assertions expect the edit to succeed only
		// where xweb.admin has write permission.
		for (int id : new int[] { own, doc }) {
			user.get(P + "document.xwb?categoryId=" + cat + "&contentId=" + own);
			user.postMultipart(P + "editDocument.do?submittingComponent=editDocument", "categoryId", "" + cat, "contentId", "" + id,
					"locale", "en", "AUTORE", "me", "SOGGETTO", "new subject", "DESCRIZIONE", "", "CHIAVI", "k", "readGroups", "XWEB_ADMIN",
					"writeGroups", "XWEB_ADMIN", "readUsers", "xweb.admin", "writeUsers", "xweb.admin");
		}
		assertEquals("new subject", value("SELECT subject FROM tb_documents WHERE content_id = ?", own));
		// The edit of doc is refused: its subject and its read-only permission row are unchanged.
		assertEquals("subject of notes.txt", value("SELECT subject FROM tb_documents WHERE content_id = ?", doc));
		assertEquals(Boolean.FALSE, value("SELECT write_permission FROM tb_content_permissions WHERE content_id = ? AND principal = 'xweb.admin'", doc));
	}

	@Test
	public void documentsAreCopiedOrphanedRehomedAndDeletedOneOrSeveralAtATime() throws Exception {
		Browser admin = as("root");
		int cat = category(admin, 1, "Work", "", ""), cat2 = category(admin, 1, "Work 2", "DEBUG", "");
		int doc = upload(admin, cat, -1, "plan.txt", "plan", "", "", "");
		// A copy is a new document in the target category, with its own V1 file and the source's
		// mime type.
		admin.post(P + "copyDocument.do", "contentId", "" + doc, "categoryId", "" + cat2, "FILE_NAME", "copy.txt", "AUTORE", "me",
				"SOGGETTO", "s", "DESCRIZIONE", "", "CHIAVI", "");
		int copy = id("SELECT content_id FROM tb_documents WHERE file_name = 'copy.txt'");
		assertEquals("plan", new String(Files.readAllBytes(file(cat2 + "/D" + copy + ".V1.copy.txt").toPath())));
		assertEquals(cat2, id("SELECT category_id FROM tb_category_content WHERE content_id = ?", copy));
		assertEquals("text/plain", value("SELECT mime_type FROM tb_document_versions WHERE document_id = ?", copy));

		// Without delete=true the document is only taken out of its category. It then shows as an
		// orphan with a DOCUMENT_ID field.
		admin.post(P + "deleteDocument.do", "contentId", "" + doc, "categoryId", "" + cat);
		assertNull(value("SELECT 1 FROM tb_category_content WHERE content_id = ?", doc));
		assertTrue(admin.get(P + "categorylist.xwb?categoryId=" + cat).contains("name=\"DOCUMENT_ID\" value=\"" + doc + "\""));
		admin.post(P + "moveOrphanedDocument.do", "DOCUMENT_ID", "" + doc, "CATEGORY_ID", "" + cat2, "categoryId", "" + cat2);
		assertEquals(cat2, id("SELECT category_id FROM tb_category_content WHERE content_id = ?", doc));
		// Moving the orphan into cat2 gives it cat2's DEBUG read group.
		assertEquals("GROUP", value("SELECT principal_type FROM tb_content_permissions WHERE content_id = ? AND principal = 'DEBUG'", doc));
		admin.post(P + "setOrphanedDocument.do", "contentId", "" + copy, "originCatId", "" + cat2, "categoryId", "" + cat);
		assertEquals(cat, id("SELECT category_id FROM tb_category_content WHERE content_id = ?", copy));
		assertTrue(admin.location.endsWith("categorylist.xwb?categoryId=" + cat));

		int third = upload(admin, cat2, -1, "third.txt", "3", "", "", ""), fourth = upload(admin, cat2, -1, "fourth.txt", "4", "", "", "");
		// With contentId -1, every document named by an index parameter is deleted in one request.
		// deleteAllDocuments takes a semicolon-separated element_list instead.
		admin.post(P + "deleteDocument.do", "contentId", "-1", "categoryId", "" + cat2, "index", "" + doc, "index", "" + third, "index", "" + copy, "delete", "true");
		admin.post(P + "deleteAllDocuments.do", "element_list", fourth + ";", "categoryId", "" + cat2, "delete", "true");
		// With contentId -1 and no index parameters, the action only redirects back to the
		// category.
		admin.post(P + "deleteDocument.do", "contentId", "-1", "categoryId", "" + cat2);
		assertTrue(admin.location, admin.location.endsWith("categorylist.xwb?categoryId=" + cat2));
		// After the deletes, no version rows, content rows or saved files remain for the four
		// documents.
		assertEquals(0, id("SELECT count(*) FROM tb_document_versions WHERE document_id IN (?, ?, ?, ?)", doc, third, fourth, copy));
		assertEquals(0, id("SELECT count(*) FROM tb_content WHERE content_id IN (?, ?, ?, ?)", doc, third, fourth, copy));
		assertFalse(file(cat2 + "/D" + fourth + ".V1.fourth.txt").exists());
		assertFalse(file(cat + "/D" + doc + ".V1.plan.txt").exists());
	}

	@Test
	public void attachmentsAreCreatedAddedAndRemoved() throws Exception {
		Browser admin = as("root");
		int cat = category(admin, 1, "Mail", "", "");
		int doc = upload(admin, cat, -1, "letter.txt", "letter", "", "", ""), other = upload(admin, cat, -1, "annex.txt", "annex", "", "", "");
		// Attachments point at a version's content id, not at the document id.
		int version = id("SELECT content_id FROM tb_document_versions WHERE document_id = ?", doc);
		admin.get(P + "document.xwb?categoryId=" + cat + "&contentId=" + doc);
		// Creating an attachment uploads a new document, scan.txt, whose version is attached to
		// doc's version.
		admin.postMultipart(P + "createAttachment.do?submittingComponent=newAttachment", "categoryId", "" + cat, "contentId", "" + doc,
				"FILE", "file:scan.txt:scan", "MIME_TYPE", "text/plain", "SOGGETTO", "", "DESCRIZIONE", "", "CHIAVI", "");
		int scan = id("SELECT content_id FROM tb_documents WHERE file_name = 'scan.txt'");
		assertEquals(version, id("SELECT attached_to FROM tb_document_versions WHERE document_id = ?", scan));
		admin.post(P + "addAttachments.do", "contentId", "" + doc, "attachments", "" + other, "categoryId", "" + cat);
		int annex = id("SELECT content_id FROM tb_document_versions WHERE document_id = ?", other);
		assertEquals(version, id("SELECT attached_to FROM tb_document_versions WHERE content_id = ?", annex));
		String page = admin.get(P + "document.xwb?categoryId=" + cat + "&contentId=" + doc);
		assertTrue(page, page.contains("scan.txt") && page.contains("annex.txt"));
		// Removing an attachment clears its attached_to and leaves the annex document in place.
		admin.post(P + "removeAttachment.do", "attachmentId", "" + annex, "contentId", "" + doc, "categoryId", "" + cat);
		assertNull(value("SELECT attached_to FROM tb_document_versions WHERE content_id = ?", annex));

		upload(admin, cat, doc, "letter.txt", "letter 2", "", "", "");
		// After the new version, scan's attached_to points at version 2, so attachments follow the
		// latest version.
		assertEquals(2, id("SELECT v.version_number FROM tb_document_versions v JOIN tb_document_versions s ON s.attached_to = v.content_id WHERE s.document_id = ?", scan));
		admin.post(P + "deleteDocument.do", "contentId", "" + doc, "categoryId", "" + cat, "delete", "true");
		assertNull(value("SELECT 1 FROM tb_content WHERE content_id = ?", doc));
		assertFalse(file(cat + "/D" + doc + ".V1.letter.txt").exists());
	}

	@Test
	public void aServerFolderTreeIsImportedAsCategoriesAndDocuments() throws Exception {
		// The import source is created inside the documents folder, unlike the folder in the next
		// test.
		File from = Files.createTempDirectory(file("").toPath(), "import").toFile(), folder = new File(from, "Imported"), sub = new File(folder, "Sub");
		sub.mkdirs();
		Files.write(new File(folder, "a.txt").toPath(), "a".getBytes());
		Files.write(new File(sub, "b.txt").toPath(), "bb".getBytes());
		// A symbolic link to a missing target gives a file that cannot be copied.
		Files.createSymbolicLink(new File(folder, "gone.txt").toPath(), new File(from, "nowhere").toPath());
		Browser admin = as("root");
		admin.post(P + "importDocuments.do", "importFrom", folder.getPath(), "targetCategory", "1", "categoryId", "1");
		assertNull("a file that can't be copied is not recorded", value("SELECT 1 FROM tb_documents WHERE file_name = 'gone.txt'"));
		assertTrue(admin.location.endsWith("categorylist.xwb?categoryId=1"));
		// Each imported folder becomes a category under its parent's category, here Imported under
		// 1 and Sub under Imported.
		int imported = id("SELECT category_id FROM tb_categories WHERE name = 'Imported' AND parent_id = 1");
		int subId = id("SELECT category_id FROM tb_categories WHERE name = 'Sub' AND parent_id = ?", imported);
		int b = id("SELECT d.content_id FROM tb_documents d JOIN tb_category_content c ON c.content_id = d.content_id WHERE c.category_id = ? AND d.file_name = 'b.txt'", subId);
		// The mime type of an imported file is expected to come from its .txt name.
		assertEquals("text/plain", value("SELECT mime_type FROM tb_document_versions WHERE document_id = ?", b));
		assertTrue(file(subId + "/D" + b + ".V1.b.txt").exists());
		admin.get("/getDocument.do?contentId=" + b);
		assertEquals("bb", new String(admin.bytes));
		assertTrue(admin.get(P + "categorylist.xwb?categoryId=" + imported).contains("a.txt"));
		// A source path that does not exist yields an error page, read through follow().
		admin.postMultipart(P + "importDocuments.do?submittingComponent=importDocuments", "importFrom", from.getPath() + "/missing", "targetCategory", "1", "categoryId", "1");
		assertTrue(admin.follow().contains("Impossibile effettuare l"));
	}

	@Test
	public void aFolderOutsideTheDocumentFolderIsNotImported() throws Exception {
		// The system temp folder lies outside documentDir, so neither the category nor the file
		// may be imported.
		File folder = new File(Files.createTempDirectory("import").toFile(), "Outside");
		folder.mkdirs();
		Files.write(new File(folder, "c.txt").toPath(), "c".getBytes());
		Browser admin = as("root");
		admin.post(P + "importDocuments.do", "importFrom", folder.getPath(), "targetCategory", "1", "categoryId", "1");
		assertNull(value("SELECT 1 FROM tb_categories WHERE name = 'Outside'"));
		assertNull(value("SELECT 1 FROM tb_documents WHERE file_name = 'c.txt'"));
	}

	@Test
	public void theDataSetPagesOrdersAndCountsTheVisibleDocuments() throws Exception {
		Browser admin = as("root");
		int cat = category(admin, 1, "Pages", "", "");
		for (String name : new String[] { "p1.txt", "p2.txt", "p3.txt" }) {
			upload(admin, cat, -1, name, name, "", "", "");
		}
		// With 2 results per page in descending file-name order, page 1 holds p3 and p2, while the
		// count still reports all 3 visible documents.
		String page = admin.get(P + "categorylist.xwb?categoryId=" + cat + "&docs.resultsPerPage=2&docs.orderBy=d.fileName+desc");
		assertTrue(page, page.contains("p3.txt") && page.contains("p2.txt") && !page.contains("p1.txt") && page.contains("documenti visibili: 3"));
		assertTrue(page, page.contains("Pagina 1") && page.contains("docs.currentPage=2\">successiva"));
		// This request names only the page, yet only p1 appears, so the earlier page size and
		// order still apply. In ascending order, page 2 would hold p3.
		page = admin.get(P + "categorylist.xwb?categoryId=" + cat + "&docs.currentPage=2");
		assertTrue(page, page.contains("p1.txt") && !page.contains("p2.txt"));
		admin.post(P + "goToCategory.do", "CATEGORY_ID", "" + cat);
		assertTrue(admin.location.endsWith("categorylist.xwb?categoryId=" + cat));
		// setSessionParams stores viewMode as a session attribute.
		admin.post(P + "setSessionParams.do", "page", P + "categorylist.xwb", "viewMode", "browser");
		assertEquals("browser", admin.session().getAttribute("viewMode"));
		// xweb.admin has no permission on these documents, so it sees a count of 0.
		assertTrue(as("xweb.admin").get(P + "categorylist.xwb?categoryId=" + cat).contains("documenti visibili: 0"));
	}
}
