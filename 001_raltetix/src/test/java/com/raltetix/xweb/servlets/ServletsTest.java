/*
 * Drives the web application's servlets through signed-in Browser sessions and checks the pages
 * they return: the status page, the resource servlet with its fallback image and reload action,
 * the help tree, the crypto page, the develop page, the palette action and the icon list. One test
 * instead runs HelpGenerator in a separate JVM against a temporary folder and reads the mapping
 * file it writes. The resource test rewrites a file inside the webapp and puts it back in a
 * finally block, so later tests see the original content.
 */
package com.raltetix.xweb.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

import com.raltetix.HelpGenerator;
import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.utils.XMLConfigurator;

public class ServletsTest {
	/**
	 * Returns a new Browser signed in as root, so each test that calls it starts from its own
	 * administrator session.
	 */
	static Browser admin() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		return b;
	}

	@Test
	public void statusShowsTheRequestParametersAndTheSessionAttributes() throws Exception {
		String page = admin().get("/status?color=blue");
		// Each request parameter is expected as a dt/dd pair with its values in brackets, so
		// color=blue shows as [blue].
		assertTrue(page.contains("<dt>color</dt>\n\t<dd>[blue]</dd>"));
		// LOGGED_USER is stored by the login, so finding it proves the session attributes are
		// listed as well.
		assertTrue(page.contains("<dt>LOGGED_USER</dt>"));
	}

	@Test
	public void resourceServletServesMappedResourcesDefaultImageAndReloads() throws Exception {
		Browser b = admin();
		File help = new File(XWebServer.WEBAPP, "xweb-res/help/html/boxlet.boxletlist.html");
		byte[] original = Files.readAllBytes(help.toPath());
		// The boxletHelp resource must come back exactly as the mapped help file, read as UTF-8.
		assertEquals(new String(original, StandardCharsets.UTF_8), b.get("/resource?resource=boxletHelp"));
		assertTrue(b.headers.get("Content-Type").get(0).startsWith("text/html"));
		// An unknown resource name falls back to the default GIF icon, which is compared byte for
		// byte below.
		b.get("/resource?resource=unknown");
		assertTrue(b.headers.get("Content-Type").get(0).startsWith("image/gif"));
		assertArrayEquals(Files.readAllBytes(new File(XWebServer.WEBAPP, "images/icons/default.gif").toPath()), b.bytes);
		try {
			// After the file changes on disk the plain request still returns the old text and only
			// action=reload returns the new one, so the servlet answers from a copy it keeps.
			Files.write(help.toPath(), "<p>changed</p>".getBytes(StandardCharsets.UTF_8));
			assertEquals(new String(original, StandardCharsets.UTF_8), b.get("/resource?resource=boxletHelp"));
			assertEquals("<p>changed</p>", b.get("/resource?resource=boxletHelp&action=reload"));
		} finally {
			// Restores the file and reloads it even when an assertion failed, so the kept copy
			// matches the disk again for later tests.
			Files.write(help.toPath(), original);
			b.get("/resource?resource=boxletHelp&action=reload");
		}
		// A configuration with no resources section counts zero resource entries instead of
		// failing.
		assertEquals(0, new XMLConfigurator(new ByteArrayInputStream("<config/>".getBytes())).getCountSubSection("resources", "resource"));
	}

	@Test
	public void helpLoaderDrawsTheTreeOfTheHelpFolder() throws Exception {
		String tree = admin().get("/helpLoader");
		// Each help folder is expected as an li with a hidden url input followed by a nested list.
		assertTrue(tree.contains("<li class=\"boxlet\"><input type='hidden' name='url' value='/xweb-res/help/html/'/><ul>"));
		assertTrue(tree.contains("<li id=\"popup.popuplist\">\nPop-Up</li>"));
	}

	@Test
	public void helpGeneratorWritesTheMappingOfAFolderOfPages() throws Exception {
		// HelpGenerator keeps its output path in a private static field, read here by reflection;
		// the test treats it as relative to the child process's working directory, which is the
		// temporary folder.
		File dir = Files.createTempDirectory("help").toFile();
		Field path = HelpGenerator.class.getDeclaredField("path");
		path.setAccessible(true);
		File mapping = new File(dir, (String) path.get(null));
		mapping.getParentFile().mkdirs();
		new File(dir, "webapp/xweb-res/boxlet/sub").mkdirs();
		// Two .xwb pages, one of them in a subfolder, and one .txt file that must not be mapped.
		Files.write(new File(dir, "webapp/xweb-res/boxlet/boxletlist.xwb").toPath(), new byte[0]);
		Files.write(new File(dir, "webapp/xweb-res/boxlet/sub/edit.xwb").toPath(), new byte[0]);
		Files.write(new File(dir, "webapp/xweb-res/boxlet/notes.txt").toPath(), new byte[0]);
		// The child JVM's classpath is the location HelpGenerator was loaded from, so it runs the
		// same compiled classes as the test.
		String classes = new File(HelpGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, HelpGenerator.class.getName())
				.directory(dir).inheritIO().start();
		// Exit code 0 means the generator finished without an error.
		assertEquals(0, p.waitFor());
		String lines = new String(Files.readAllBytes(mapping.toPath()), StandardCharsets.UTF_8);
		assertTrue(lines.contains("boxlet.boxletlist=boxlet.boxletlist\n"));
		// A page in a subfolder keeps dots in its key but joins folder and name with an underscore
		// in its value: sub/edit.xwb gives boxlet.sub.edit=boxlet.sub_edit.
		assertTrue(lines.contains("boxlet.sub.edit=boxlet.sub_edit\n"));
		// Exactly two lines prove that notes.txt was left out.
		assertEquals(2, lines.split("\n").length);
	}

	@Test
	public void cryptoShowsTheTextBackAndSecurityCheckIsRefused() throws Exception {
		Browser b = admin();
		String page = b.get("/crypto");
		// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
		// the number of occurrences, here exactly two.
		assertEquals(2, page.split("testo in chiaro:prova di criptazione<br>", -1).length - 1);
		b.get("/j_security_check");
		// Calling j_security_check directly is expected to answer 500.
		assertEquals(500, b.status);
	}

	@Test
	public void developPageChoosesTheSessionBodyAndShowsTheProfiling() throws Exception {
		Browser b = admin();
		String page = b.get("/xweb-res/develop/develop_functions.xwb");
		assertTrue(page.contains("<p>Sessione reale</p>"));
		assertTrue(page.contains("Profiling: abilitato, campioni 100"));
		// A Hashtable stored under REAL_SESSION makes the develop page switch to its other body.
		b.session().setAttribute("REAL_SESSION", new Hashtable<Object, Object>());
		assertTrue(b.get("/xweb-res/develop/develop_functions.xwb").contains("<p>Sessione simulata</p>"));
	}

	@Test
	public void paletteTestActionAndIcons() throws Exception {
		Browser b = admin();
		// top and left from the query end up as strings in the session's PALETTE_OPTIONS map.
		b.get("/togglePaletteAdmin.do?top=10&left=20");
		assertEquals(200, b.status);
		Map<?, ?> palette = (Map<?, ?>) b.session().getAttribute("PALETTE_OPTIONS");
		assertEquals("10", palette.get("top"));
		assertEquals("20", palette.get("left"));
		assertTrue(b.get("/test.do").contains("<h1>Developer Tools</h1>"));
		// After test.do the servlet context holds this query under UserFilter.
		assertEquals("select * from tb_user_profiles", XWebServer.context().getServletContext().getAttribute("UserFilter"));
		assertTrue(b.get("/xweb-res/icons/iconlist.xwb").contains("<img src=\"/images/icons/default.gif\""));
	}
}
