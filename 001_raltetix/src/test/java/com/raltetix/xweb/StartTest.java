/*
 * Drives the running web application through Browser requests to check its startup wiring, action
 * dispatch and live reloading of the action map. Each test builds its own Browser, so session
 * state such as the profiler flag starts fresh. The reload test edits WEB-INF/actions.xml on disk
 * and puts the original text back in a finally block, so later tests see the original map.
 */
package com.raltetix.xweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.cachemgr.CacheManager;

public class StartTest {

	@Test
	public void startsWithTheConfiguredComponents() throws Exception {
		// The Browser is built only for the effects of its construction; no reference is kept, and
		// the checks read XWebServer.context() directly.
		new Browser();
		assertTrue(XWebServer.context().isAvailable());
		assertNotNull(XWebServer.context().getServletContext().getAttribute("ACTIONS"));
		assertNotNull(XWebServer.context().getServletContext().getAttribute(CacheManager.CACHE_MGR));
	}

	@Test
	public void unknownActionAnswers501() throws Exception {
		Browser b = new Browser();
		b.get("/noSuchAction.do");
		assertEquals(501, b.status);
	}

	@Test
	public void toggleShowProfilerFlipsTheFlagAndRedirects() throws Exception {
		Browser b = new Browser();
		b.get("/toggleShowProfiler.do");
		assertEquals(302, b.status);
		assertTrue(b.location.endsWith("/xweb-res/main.xwb"));
		assertEquals(Boolean.TRUE, b.session().getAttribute("show_profiler"));
		// The same action reached through /do?action= instead of the .do suffix must flip the flag
		// back, so both dispatch forms act on the same session attribute.
		b.get("/do?action=toggleShowProfiler");
		assertEquals(302, b.status);
		assertEquals(Boolean.FALSE, b.session().getAttribute("show_profiler"));
	}

	@Test
	public void changedActionsFileIsReloaded() throws Exception {
		Browser b = new Browser();
		File file = new File(XWebServer.WEBAPP, "WEB-INF/actions.xml");
		String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		try {
			String added = original.replace("</actions>", "<action><name>reloadedToggle.do</name>"
					+ "<class>com.raltetix.xweb.actions.ToggleShowProfilerAction</class><page>/reloaded.xwb</page></action></actions>");
			Files.write(file.toPath(), added.getBytes(StandardCharsets.UTF_8));
			// Polls for the reload: at most 50 tries 200 ms apart, about 10 seconds in all, ending
			// early once a 302 arrives.
			for (int i = 0; i < 50 && b.status != 302; i++) {
				Thread.sleep(200);
				b.get("/reloadedToggle.do");
			}
			assertEquals(302, b.status);
			assertTrue(b.location.endsWith("/reloaded.xwb"));
		} finally {
			Files.write(file.toPath(), original.getBytes(StandardCharsets.UTF_8));
		}
	}
}
