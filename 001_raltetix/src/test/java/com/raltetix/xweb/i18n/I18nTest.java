/*
 * Checks the translation pages. The heading of the config page follows the locale set with
 * changeLocale.do, falling back to parent bundles. updateBundle.do writes a properties file, and
 * the page shows its text without a restart. The key-marking toggle shows markers only to a user
 * who holds the i18n function. Each root browser has the config page as referer, so locale changes
 * redirect back there and the test can follow to the translated page.
 */
package com.raltetix.xweb.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.xmenu.MenusTest;

public class I18nTest {
	private static final String PAGE = "/xweb-res/i18n/i18n_config.xwb";

	private static Browser root() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		b.referer = PAGE;
		return b;
	}

	/** switches the locale from the page and follows the way back to it */
	private static String switchTo(Browser b, String language, String country) throws Exception {
		// An empty variant leaves only language and country to choose the bundle.
		b.post("/changeLocale.do", "language", language, "country", country, "variant", "");
		assertTrue(b.location.endsWith(PAGE));
		return b.follow();
	}

	@Test
	public void pageTextFollowsTheLocaleAndFallsBackToTheParentBundles() throws Exception {
		Browser b = root();
		assertTrue(switchTo(b, "it", "").contains("<h1>Internazionalizzazione</h1>"));
		assertTrue(switchTo(b, "en", "").contains("<h1>Internationalisation</h1>"));
		// no file for it_CH: the it bundle answers; none for fr: the bundle without locale does
		assertTrue(switchTo(b, "it", "CH").contains("<h1>Internazionalizzazione</h1>"));
		assertTrue(switchTo(b, "fr", "").contains("<h1>Internationalisation</h1>"));
		String editor = b.get(PAGE + "?bundle=menus");
		// The editor names each field $locale/key, and names the bundle without locale $Root.
		assertTrue(editor, editor.contains("name=\"$it/FPM\" value=\"Applicazione\"") && editor.contains("name=\"$Root\" value=\"Menu\""));
	}

	@Test
	public void updateBundleSavesTheFileAndThePageShowsTheTextWithoutRestart() throws Exception {
		// The en_GB file is created by the update and deleted in the finally block.
		File file = new File(XWebServer.WEBAPP, "WEB-INF/i18n/FPM-administration_en_GB.properties");
		Browser b = root();
		try {
			// The parameter name joins locale and key, here en_GB and i18n.module.title.
			b.post("/updateBundle.do", "bundle", "FPM-administration", "$en_GB/i18n.module.title", "Translations");
			Properties saved = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				saved.load(in);
			}
			assertEquals("Translations", saved.getProperty("i18n.module.title"));
			assertTrue(switchTo(b, "en", "GB").contains("<h1>Translations</h1>"));
			// The file is then rewritten directly on disk in ISO-8859-1, the encoding
			// Properties.load reads.
			Files.write(file.toPath(), "i18n.module.title=Texts\n".getBytes(StandardCharsets.ISO_8859_1));
			String page = "";
			// Polls up to 50 times at 200 ms, about ten seconds, until the page shows the text
			// written to disk.
			for (int i = 0; i < 50 && !page.contains("<h1>Texts</h1>"); i++) {
				Thread.sleep(200);
				page = b.get(PAGE);
			}
			assertTrue(page.contains("<h1>Texts</h1>"));
		} finally {
			file.delete();
		}
	}

	@Test
	public void keysAreMarkedOnlyForAUserWithTheI18nFunction() throws Exception {
		Browser admin = root();
		// The first toggle turns markers on and the second, after the index page check, turns them
		// off again.
		admin.post("/toggleI18nTags.do");
		assertTrue(admin.follow().contains("key:&quot;i18n.module.title&quot;"));
		String page = admin.get("/fpm/index.xwb");
		// Markers carry the key, and texts answered from a fallback bundle also name that bundle.
		assertTrue(page, page.contains("key:&quot;FPM&quot;") && page.contains("#[className: \"fallback_locale_i18n_message\", baseName:\"menus\""));
		admin.post("/toggleI18nTags.do");
		assertFalse(admin.get("/fpm/index.xwb").contains("#[className"));
		Browser user = MenusTest.user("i18n.user");
		user.referer = "/fpm/index.xwb";
		user.post("/toggleI18nTags.do");
		// The toggle still sets the session flag for a user without the function, but the page
		// shows plain text with no markers.
		assertEquals(Boolean.TRUE, user.session().getAttribute(I18nSystem.SHOW_TAGS_SESSION_FLAG));
		page = user.follow();
		assertTrue(page.contains("<title>Applicazione</title>") && !page.contains("#[className"));
	}
}
