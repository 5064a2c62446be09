/*
 * Tests the cache administration pages against the live CacheManager from CacheManagerInitializer,
 * so page posts and direct calls on the manager see the same caches. The tests fill caches by
 * browsing the module list, then check that emptying a cache, removing a single object, and
 * enabling or disabling through updateCache.do change the manager as expected. Changes made to the
 * shared manager or the database are undone in finally blocks.
 */
package com.raltetix.xweb.cachemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;

public class CacheManagementTest {

	private static final String C = "/xweb-res/cache/";

	private static Browser admin() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		return b;
	}

	/** posts updateCache.do with every cache checked but the given ones */
	private static void enableAllBut(Browser b, String... unchecked) throws Exception {
		// updateCache.do receives the full set of caches to keep enabled: every name not in
		// unchecked is sent as a cacheEnable value, and a cache left out ends up disabled.
		List<String> params = new ArrayList<String>();
		// Collections.list turns the Enumeration of cache names into a list the loop can walk.
		for (Object name : Collections.list(CacheManagerInitializer.getCacheManager().getCacheNames())) {
			if (!java.util.Arrays.asList(unchecked).contains(name)) {
				params.add("cacheEnable");
				params.add((String) name);
			}
		}
		b.post(C + "updateCache.do", params.toArray(new String[0]));
		assertEquals(302, b.status);
		assertTrue(b.location.endsWith(C + "cachemanagement.xwb"));
	}

	@Test
	public void pageListsTheCachesFilledByBrowsingWithTheirObjects() throws Exception {
		Browser b = admin();
		b.get("/xweb-res/modules/modulelist.xwb");
		String page = b.get(C + "cachemanagement.xwb");
		assertEquals(200, b.status);
		assertTrue(page, page.contains("value=\"ModulesAndFunctions\" checked=\"checked\"") && page.contains("value=\"ModulesList\"")
				&& page.contains("Authorization"));
	}

	@Test
	public void emptiedCacheIsReloadedFromTheDatabase() throws Exception {
		Browser b = admin();
		assertTrue(b.get("/xweb-res/modules/modulelist.xwb").contains("cache.module.title"));
		XWebServer.update("UPDATE tb_modules SET title = 'Cache changed' WHERE module_id = 'CACHE'");
		try {
			// The cached module list hides the database change until the cache is emptied.
			assertFalse(b.get("/xweb-res/modules/modulelist.xwb").contains("Cache changed"));
			b.post(C + "deleteCache.do", "cache", "ModulesAndFunctions");
			assertTrue(b.location.endsWith(C + "cachemanagement.xwb"));
			assertTrue(b.get("/xweb-res/modules/modulelist.xwb").contains("Cache changed"));
		} finally {
			XWebServer.update("UPDATE tb_modules SET title = 'cache.module.title' WHERE module_id = 'CACHE'");
			// Empties the cache again after restoring the title, so later tests do not get the
			// changed title from the cache.
			b.post(C + "deleteCache.do", "cache", "ModulesAndFunctions");
		}
	}

	@Test
	public void singleCachedObjectIsRemoved() throws Exception {
		Browser b = admin();
		b.get("/xweb-res/modules/modulelist.xwb");
		Cache cache = CacheManagerInitializer.getCacheManager().getCache("ModulesAndFunctions");
		assertTrue(cache.containsKey("ModulesList"));
		b.post(C + "deleteCachedObject.do", "cachename", "ModulesAndFunctions", "object", "ModulesList");
		assertTrue(b.location.endsWith(C + "cachemanagement.xwb"));
		assertFalse(cache.containsKey("ModulesList"));
	}

	@Test
	public void cachesAreDisabledAndEnabledButReadOnlyOnesAreLeftAlone() throws Exception {
		Browser b = admin();
		CacheManager mgr = CacheManagerInitializer.getCacheManager();
		mgr.addtoCache("TestCache", "k", "v");
		mgr.addtoCache("ReadOnlyCache", "k", "v");
		// A read-only cache must keep its content when it is disabled or emptied through the
		// pages.
		mgr.getCache("ReadOnlyCache").setReadOnly(true);
		try {
			enableAllBut(b, "TestCache", "ReadOnlyCache");
			assertFalse(mgr.isCacheEnable("TestCache"));
			// A disabled cache answers null for a key it held.
			assertNull(mgr.getCachedObject("TestCache", "k"));
			assertEquals("v", mgr.getCachedObject("ReadOnlyCache", "k"));
			assertTrue(mgr.isCacheEnable("ModulesAndFunctions"));
			assertTrue(b.get(C + "cachemanagement.xwb").contains("value=\"TestCache\"/>"));
			enableAllBut(b);
			assertTrue(mgr.isCacheEnable("TestCache"));

			b.post(C + "deleteCache.do", "cache", "ReadOnlyCache");
			assertEquals(302, b.status);
			assertEquals("v", mgr.getCachedObject("ReadOnlyCache", "k"));
			b.post(C + "deleteCache.do", "cache", "TestCache");
			// Deleting an ordinary cache removes it from the manager, not just its entries.
			assertNull(mgr.getCache("TestCache"));
		} finally {
			enableAllBut(b);
			// The page leaves ReadOnlyCache in place, so it is invalidated directly.
			mgr.invalidate("ReadOnlyCache");
		}
	}
}
