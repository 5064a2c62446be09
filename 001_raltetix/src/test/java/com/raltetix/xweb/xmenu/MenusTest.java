/*
 * Tests the menu administration actions, run as root against TB_MENU_ITEMS and TB_MENU_ITEM_GROUP,
 * and what two plain users see in the menu. Items are added through insertMenuItem.do by insert();
 * an item's id is its parent's path plus its name, so parent /ins and name a give /ins/a. Each
 * test builds under its own top-level item. The three browsers signed in once by signIn() are
 * shared by all tests, and their sessions keep expand state between requests.
 */
package com.raltetix.xweb.xmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.users.PasswordUtils;

public class MenusTest {
	/**
	 * root is the administrator, member is in group DEBUG, and other is in no group.
	 */
	private static Browser root, member, other;

	/** a signed-in user of the xweb domain (password "pw") in the given groups */
	public static Browser user(String id, String... groups) throws Exception {
		Browser b = new Browser();
		// The password is stored as the PasswordUtils hash of "pw", which login then matches.
		XWebServer.update("INSERT INTO TB_USERS (USER_ID, USER_TYPE, PASSWORD) VALUES (?, 'XWEB_USER', ?)", id, PasswordUtils.hashPassword("pw"));
		for (String group : groups) {
			XWebServer.update("INSERT INTO TB_USER_GROUP (USER_ID, GROUP_ID) VALUES (?, ?)", id, group);
		}
		b.login(id, "pw");
		return b;
	}

	@BeforeClass
	public static void signIn() throws Exception {
		root = new Browser();
		root.login("root", "root");
		member = user("menus.member", "DEBUG");
		other = user("menus.other");
	}

	/** inserts a LINK item (title = id, for LOGGED_USERS) through the new item form; more fields override */
	private static String insert(String parent, String id, String... more) throws Exception {
		// A LinkedHashMap keeps the form order, and a name repeated in more replaces the default
		// value in place: ASSOC_GROUPS DEBUG replaces LOGGED_USERS.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String[] all = { "PARENT", parent, "MENU_ITEM_ID", id, "MENU_ITEM_TITLE", id, "MENU_TYPE", "LINK", "URL", "/fpm/index.xwb",
				"ASSOC_GROUPS", "LOGGED_USERS", "MARKED", "F" };
		// The index walks the defaults and then more as one sequence of name/value pairs, so more
		// must have an even length.
		for (int i = 0; i < all.length + more.length; i += 2) {
			fields.put(i < all.length ? all[i] : more[i - all.length], i < all.length ? all[i + 1] : more[i - all.length + 1]);
		}
		List<String> values = new ArrayList<String>();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			values.add(field.getKey());
			values.add(field.getValue());
		}
		// The redirect location is returned because it carries status=OK or status=ERROR.
		root.post("/insertMenuItem.do", values.toArray(new String[0]));
		return root.location;
	}

	private static Object column(String column, String id) throws Exception {
		return XWebServer.queryValue("SELECT " + column + " FROM TB_MENU_ITEMS WHERE MENU_ITEM_ID = ?", id);
	}

	private static String groups(String id) throws Exception {
		return (String) XWebServer.queryValue("SELECT string_agg(GROUP_ID, ',' ORDER BY GROUP_ID) FROM TB_MENU_ITEM_GROUP WHERE MENU_ITEM_ID = ?", id);
	}

	private static Object category() throws Exception {
		// The smallest category id; min gives null when the table is empty.
		return XWebServer.queryValue("SELECT min(CATEGORY_ID) FROM TB_CATEGORIES");
	}

	@Test
	public void insertBuildsTheTreeWithTheItemsGroups() throws Exception {
		assertTrue(insert("/", "ins").contains("status=OK"));
		insert("/ins", "a", "ASSOC_GROUPS", "DEBUG");
		insert("/ins", "b");
		insert("/ins", "c", "MENU_TYPE", "CATEGORY", "CATEGORY_ID", category().toString());
		assertEquals("/ins", column("PARENT", "/ins/a"));
		// Child indices start at 1, so b, added after a, gets 2.
		assertEquals(2, column("CHILD_INDEX", "/ins/b"));
		assertEquals("CATEGORY", column("ITEM_TYPE", "/ins/c"));
		XWebServer.update("INSERT INTO TB_CONTAINERS (CONTAINER_NAME, CONTAINER_TYPE) VALUES ('menubox', 'BOXLET')");
		insert("/ins", "d", "MENU_TYPE", "BOXLET", "BOXLET_NAME", "menubox");
		assertEquals("menubox", column("CONTAINER_NAME", "/ins/d"));
		// A BOXLET item links to its container in the rendered menu.
		assertTrue(root.get("/fpm/index.xwb").contains("?boxlet=menubox&amp;mainmenu.expandId=%2Fins%2Fd"));
		assertEquals("DEBUG", groups("/ins/a"));
		// A child's groups are added to its parent: /ins gets DEBUG from a beside its own
		// LOGGED_USERS.
		assertEquals("DEBUG,LOGGED_USERS", groups("/ins"));
		// Adding an id that already exists is refused.
		assertTrue(insert("/ins", "a").contains("status=ERROR"));
		insert("/ins", "x/y");
		// A name holding a slash is not saved as /ins/x/y.
		assertNull(column("PARENT", "/ins/x/y"));
	}

	@Test
	public void htmlMenuShowsEachUserTheItemsOfItsGroupsAndTheModulesItMayUse() throws Exception {
		insert("/", "vis");
		insert("/vis", "members", "ASSOC_GROUPS", "DEBUG");
		insert("/vis", "everybody");
		String page = member.get("/fpm/index.xwb");
		// member sees the DEBUG item, the item for every signed-in user and the Tuning module, but
		// not Utenti.
		assertTrue(page, page.contains(">members<") && page.contains(">everybody<") && page.contains(">Tuning<"));
		assertFalse(page.contains(">Utenti<"));
		page = other.get("/fpm/index.xwb");
		assertTrue(page.contains(">everybody<"));
		// other sees only the item for every signed-in user, and no administration menu.
		assertFalse(page.contains(">members<") || page.contains(">Amministrazione<"));
	}

	@Test
	public void expandLinkOpensTheBranchOfTheXmlMenu() throws Exception {
		insert("/", "exp");
		insert("/exp", "inner", "ASSOC_GROUPS", "DEBUG");
		insert("/exp", "open");
		// Before its branch is expanded the inner item is not in member's XML menu.
		assertFalse(member.get("/fpm/menu.xwb").contains("id=\"/exp/inner\""));
		String page = member.get("/fpm/index.xwb");
		// (?s) lets . cross line breaks, so the regex pulls out the one href ending in
		// expandId=%2Fexp.
		String link = page.replaceAll("(?s).*href=\"([^\"]*expandId=%2Fexp)\".*", "$1");
		page = member.get(link);
		assertTrue(page, page.contains("<h1>exp</h1>") && page.contains("class=\"selected\">exp<"));
		String xml = member.get("/fpm/menu.xwb");
		assertTrue(xml, xml.contains("<item id=\"/exp/inner\"") && xml.contains("<item id=\"/exp/open\""));
		// The same expand link does not show other the DEBUG-only child.
		other.get(link);
		xml = other.get("/fpm/menu.xwb");
		assertTrue(xml.contains("<item id=\"/exp/open\"") && !xml.contains("/exp/inner"));
	}

	@Test
	public void updateChangesTheItemAndItsGroups() throws Exception {
		insert("/", "upd");
		// The update replaces the item's groups with the list given, so LOGGED_USERS is gone.
		root.post("/updateMenuItem.do", "MENU_ITEM_ID", "/upd", "MENU_TYPE", "LINK", "MENU_ITEM_TITLE", "FPM", "URL", "/x.xwb", "ASSOC_GROUPS", "DEBUG");
		assertEquals("FPM", column("MENU_ITEM_TITLE", "/upd"));
		assertEquals("/x.xwb", column("URL", "/upd"));
		assertEquals("DEBUG", groups("/upd"));
		String page = root.get("/xweb-res/menus/editmenu.xwb?menuitem.expandId=/upd");
		assertTrue(page, page.contains("value=\"FPM\"") && page.contains("value=\"DEBUG\""));
	}

	@Test
	public void moveChangesPositionAndParent() throws Exception {
		insert("/", "mv");
		insert("/mv", "a");
		insert("/mv/a", "x");
		insert("/mv", "b");
		insert("/", "mv2");
		// b is moved before a under the same parent, so b becomes 1 and a 2.
		root.post("/moveMenuItem.do", "MENU_ITEM_ID", "/mv/b", "NEW_PARENT", "/mv", "MENU_ITEM_BEFORE", "/mv/a");
		assertEquals(1, column("CHILD_INDEX", "/mv/b"));
		assertEquals(2, column("CHILD_INDEX", "/mv/a"));
		// The literal "null" as MENU_ITEM_BEFORE puts a under /mv2; a and its child x get ids
		// under /mv2, and b keeps index 1 under /mv.
		root.post("/moveMenuItem.do", "MENU_ITEM_ID", "/mv/a", "NEW_PARENT", "/mv2", "MENU_ITEM_BEFORE", "null");
		assertEquals("/mv2", column("PARENT", "/mv2/a"));
		assertEquals("/mv2/a", column("PARENT", "/mv2/a/x"));
		assertNull(column("PARENT", "/mv/a"));
		assertEquals(1, column("CHILD_INDEX", "/mv/b"));
	}

	@Test
	public void cloneCopiesTheSubtreeOfAnyType() throws Exception {
		insert("/", "cl");
		insert("/cl", "a");
		insert("/cl/a", "x");
		insert("/cl", "cat", "MENU_TYPE", "CATEGORY", "CATEGORY_ID", category().toString());
		insert("/cl", "ext", "EXTERNAL_LINK", "true", "TARGET_LINK", "true");
		// cloneMenu copies the whole subtree under "/" with the new name, keeping flags such as
		// EXTERNAL_LINK and TARGET_LINK.
		root.post("/cloneMenu.do", "MENU_ITEM_ID", "/cl", "NEW_MENU_ITEM", "cl2");
		assertEquals("/", column("PARENT", "/cl2"));
		assertEquals(Boolean.TRUE, column("EXTERNAL_LINK AND TARGET_LINK", "/cl2/ext"));
		assertEquals("/cl2/a", column("PARENT", "/cl2/a/x"));
		// cloneMenuItem copies one item next to the original, here /cl/cat2 with the same
		// category.
		root.post("/cloneMenuItem.do", "MENU_ITEM_ID", "/cl/cat", "NEW_MENU_ITEM", "cat2");
		assertEquals("CATEGORY", column("ITEM_TYPE", "/cl/cat2"));
		assertEquals(category(), column("CATEGORY_ID", "/cl/cat2"));
		// A clone named like an existing sibling, /cl/a, is refused.
		root.post("/cloneMenuItem.do", "MENU_ITEM_ID", "/cl/cat", "NEW_MENU_ITEM", "a");
		assertTrue(root.location.contains("status=ERROR"));
	}

	@Test
	public void deleteRemovesTheCheckedItemsWithTheirSubtrees() throws Exception {
		insert("/", "del");
		insert("/del", "a");
		insert("/del/a", "x");
		insert("/del", "b");
		// The checked items are deleted with their subtrees while their parent stays.
		root.post("/deleteMenuItem.do", "menuitemchecked", "/del/a", "menuitemchecked", "/del/b");
		assertEquals(0L, XWebServer.queryValue("SELECT count(*) FROM TB_MENU_ITEMS WHERE MENU_ITEM_ID LIKE '/del/%'"));
		assertEquals("/", column("PARENT", "/del"));
	}

	@Test
	public void flagsEnableRecursivelyAndMarkOnlyTheCheckedItems() throws Exception {
		insert("/", "fl");
		insert("/fl", "a");
		// marked is set only on the checked items, not on their children.
		root.post("/updateMenuItemFlags.do?marked=T", "menuitemchecked", "/fl");
		assertEquals("T", column("MARKED", "/fl"));
		assertEquals("F", column("MARKED", "/fl/a"));
		try {
			// enabled=F spreads down the subtrees of the checked items, and the finally block
			// enables /admin again even if an assertion fails.
			root.post("/updateMenuItemFlags.do?enabled=F", "menuitemchecked", "/admin", "menuitemchecked", "/fl");
			assertTrue(root.location.contains("status=OK"));
			assertEquals("F", column("ENABLED", "/admin/administration"));
			assertEquals("F", column("ENABLED", "/fl/a"));
			assertFalse(member.get("/fpm/index.xwb").contains(">fl<"));
		} finally {
			root.post("/updateMenuItemFlags.do?enabled=T", "menuitemchecked", "/admin");
		}
		assertEquals("T", column("ENABLED", "/admin/administration"));
		// With no checked items the action still answers status=OK.
		root.post("/updateMenuItemFlags.do?enabled=T");
		assertTrue(root.location, root.location.contains("status=OK"));
	}

	@Test
	public void groupsAreAssociatedAndDismissedDownTheSubtree() throws Exception {
		insert("/", "grp");
		insert("/grp", "a");
		// The group is added to the item and to its subtree, and the redirect returns to the edit
		// page for the expanded item.
		root.post("/addMenuItemToGroup.do", "MENU_ITEM_ID", "/grp", "menuitem.expandId", "/grp", "group_id", "DEBUG");
		assertTrue(root.location, root.location.contains("/xweb-res/menus/editmenuitem.xwb") && root.location.contains("menuitem.expandId=%2Fgrp"));
		assertEquals("DEBUG,LOGGED_USERS", groups("/grp/a"));
		assertTrue(root.follow().contains("value=\"/grp\""));
		// Removing a group works down the subtree as well, leaving LOGGED_USERS on both items.
		root.post("/removeMenuItemFromGroup.do", "MENU_ITEM_ID", "/grp", "group_id", "DEBUG");
		assertEquals("LOGGED_USERS", groups("/grp"));
		assertEquals("LOGGED_USERS", groups("/grp/a"));
	}

	@Test
	public void menuListDrawsTheWholeTreeForAdministration() throws Exception {
		String page = root.get("/xweb-res/menus/menulist.xwb");
		// The list draws the whole tree, with a checkbox value per item and an edit link per
		// branch.
		assertTrue(page, page.contains("value=\"/admin/administration\"") && page.contains("editmenu.xwb?menuitem.expandId=/fpm"));
		assertTrue(page.contains("<li>Tuning</li>") && page.contains("<li>Menus</li>"));
		// The edit page shows the item's module and its parent.
		page = root.get("/xweb-res/menus/editmenuitem.xwb?menuitem.expandId=/admin/administration");
		assertTrue(page, page.contains("value=\"ADMIN\"") && page.contains("value=\"/admin\""));
	}
}
