/*
 * Checks the template manager: a matching page is wrapped in the template's div unless
 * no_template=true is given, while the popup and icon pages are never wrapped.
 */
package com.raltetix.xweb.templatemgr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltetix.test.Browser;

public class TemplateTest {
	/**
	 * Opening tag that the template adds around a wrapped page.
	 */
	static final String TEMPLATE = "<div class=\"template\">";

	@Test
	public void matchingPageComesInsideTheTemplateUnlessAskedNot() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		String page = b.get("/index.xwb?x=1");
		assertTrue(page.contains(TEMPLATE));
		// The page's title must come after the template's opening tag, which shows the page sits
		// inside the template and not before it.
		assertTrue(page.indexOf("<title>Home</title>") > page.indexOf(TEMPLATE));
		page = b.get("/index.xwb?no_template=true");
		assertTrue(page.contains("<title>Home</title>"));
		assertFalse(page.contains(TEMPLATE));
	}

	@Test
	public void excludedAndUnmatchedPagesAreNeverWrapped() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		assertTrue(b.get("/popup_display.xwb").contains("<title>Pop-Up</title>"));
		assertFalse(b.get("/popup_display.xwb").contains(TEMPLATE));
		assertTrue(b.get("/xweb-res/icons/iconlist.xwb").contains("<title>Icons</title>"));
		assertFalse(b.get("/xweb-res/icons/iconlist.xwb").contains(TEMPLATE));
	}
}
