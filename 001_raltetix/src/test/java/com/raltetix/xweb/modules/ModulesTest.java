/*
 * Exercises the module administration pages under /xweb-res/modules/ as root. It covers creating a
 * module together with its DEFAULT function, editing and deleting it, refusing bad ids, managing
 * functions, and granting functions to a group. The last test checks a grant from two sides for a
 * group member and a non-member: through UsersHelper.hasFunction on a Hibernate session, and
 * through the children of the administration menu item. Assertions read the tables directly
 * through XWebServer.queryValue.
 */
package com.raltetix.xweb.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.hibernate.Session;
import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.PasswordUtils;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.UsersHelper;
import com.raltetix.xweb.xmenu.entities.AdministrationMenuItem;
import com.raltetix.xweb.xmenu.entities.MenuItem;

public class ModulesTest {

	/**
	 * Path prefix shared by every module page and action.
	 */
	private static final String M = "/xweb-res/modules/";

	private static Browser admin() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		return b;
	}

	/**
	 * Posts a complete create form with type 4 and empty icons and content location. A successful
	 * create answers 302 with a redirect to the module's edit page.
	 */
	private static void createModule(Browser b, String id) throws Exception {
		b.post(M + "createModule.do", "id", id, "title", id + " title", "description", "d", "adminUri", "/x.xwb",
				"contentLocation", "", "type", "4", "icon1", "", "icon2", "");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.endsWith(M + "editmodule.xwb?id=" + id));
	}

	private static Object title(String module, String function) throws Exception {
		return XWebServer.queryValue("SELECT title FROM tb_functions WHERE module_id = ? AND function_id = ?", module, function);
	}

	@Test
	public void moduleIsCreatedWithItsDefaultFunctionUpdatedAndDeleted() throws Exception {
		Browser b = admin();
		// The new-module page must offer the CUSTOM type.
		assertTrue(b.get(M + "newmodule.xwb").contains("CUSTOM"));
		createModule(b, "TMOD");
		assertEquals(4, XWebServer.queryValue("SELECT module_type_id FROM tb_modules WHERE module_id = 'TMOD'"));
		// Creating a module also inserts a DEFAULT function, titled with the module title followed
		// by " ENTRY POINT".
		assertEquals("TMOD title ENTRY POINT", title("TMOD", "DEFAULT"));
		assertTrue(b.get(M + "modulelist.xwb").contains("TMOD title"));
		b.post(M + "updateModule.do", "id", "TMOD", "title", "Renamed", "description", "d2", "adminUri", "/y.xwb",
				"contentLocation", "", "icon1", "i1", "icon2", "");
		assertTrue(b.location.endsWith("editmodule.xwb?id=TMOD"));
		assertEquals("/y.xwb", XWebServer.queryValue("SELECT admin_uri FROM tb_modules WHERE module_id = 'TMOD'"));
		// The edit page reached through the redirect shows the new title.
		assertTrue(b.follow().contains("value=\"Renamed\""));
		b.post(M + "deleteModules.do", "modulescheck", "TMOD");
		assertTrue(b.location.endsWith("modulelist.xwb"));
		assertNull(XWebServer.queryValue("SELECT title FROM tb_modules WHERE module_id = 'TMOD'"));
		// Deleting the module also removes its functions.
		assertNull(title("TMOD", "DEFAULT"));
		assertFalse(b.follow().contains("Renamed"));
	}

	@Test
	public void moduleIdWithAnInvalidCharacterIsRefused() throws Exception {
		Browser b = admin();
		// The id holds a space and a quote. The refusal is a redirect back to newmodule.xwb with
		// errMsg, and no row starting with BAD is written.
		b.post(M + "createModule.do", "id", "BAD MOD'", "title", "t", "type", "4");
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.contains("newmodule.xwb?errMsg="));
		assertNull(XWebServer.queryValue("SELECT title FROM tb_modules WHERE module_id LIKE 'BAD%'"));
	}

	@Test
	public void functionsAreCreatedUpdatedAndDeleted() throws Exception {
		Browser b = admin();
		createModule(b, "FMOD");
		b.post(M + "addFunctionToModules.do", "id", "FMOD", "functionId", "F1", "title", "One", "functionUri", "one.do");
		b.post(M + "addFunctionToModules.do", "id", "FMOD", "functionId", "F2", "title", "Two", "functionUri", "two.do");
		assertTrue(b.location.endsWith("editmodule.xwb?id=FMOD"));
		assertEquals("Two", title("FMOD", "F2"));
		b.post(M + "updateFunction.do", "id", "FMOD", "functionId", "F1", "title", "Uno", "functionUri", "uno.do");
		assertEquals("Uno", title("FMOD", "F1"));
		assertEquals("uno.do", XWebServer.queryValue("SELECT uri FROM tb_functions WHERE function_id = 'F1'"));
		// Function ids to delete arrive as functionscheck values; F1 must survive with its updated
		// title and URI.
		b.post(M + "deleteFunctions.do", "id", "FMOD", "functionscheck", "F2");
		assertNull(title("FMOD", "F2"));
		String page = b.follow();
		assertTrue(page, page.contains("F1 - Uno - uno.do") && !page.contains("F2 -"));
	}

	@Test
	public void groupGetsFunctionsAndItsMembersSeeTheModuleInTheAdministrationMenu() throws Exception {
		Browser b = admin();
		createModule(b, "GMOD");
		b.post(M + "addFunctionToModules.do", "id", "GMOD", "functionId", "USE", "title", "Use", "functionUri", "");
		// Sets up a group and two users directly in the database, with passwords hashed through
		// PasswordUtils so that login works. Only gmember joins the group; gother is the control.
		XWebServer.update("INSERT INTO tb_groups (group_id, group_type_id) VALUES ('GMOD_USERS', 1)");
		for (String user : new String[] { "gmember", "gother" }) {
			XWebServer.update("INSERT INTO tb_users (user_id, user_type, password) VALUES (?, 'XWEB_USER', ?)", user,
					PasswordUtils.hashPassword("pw"));
		}
		XWebServer.update("INSERT INTO tb_user_group (user_id, group_id) VALUES ('gmember', 'GMOD_USERS')");
		// With a null user, visible only checks that the menu lists GMOD at all, before any group
		// holds its functions.
		assertTrue(visible(null, "GMOD"));

		// The group's function choices are encoded as MODULE|FUNCTION values.
		assertTrue(b.get(M + "groupfunctions.xwb?GROUP_ID=GMOD_USERS").contains("GMOD|USE"));
		// Both chosen functions go as repeated function_id fields, giving two rows in
		// tb_group_function.
		b.postMultipart(M + "addFunctionToGroup.do?submittingComponent=group_functions", "GROUP_ID", "GMOD_USERS",
				"function_id", "GMOD|USE", "function_id", "GMOD|DEFAULT");
		assertTrue(b.location, b.location.endsWith("groupfunctions.xwb?GROUP_ID=GMOD_USERS"));
		assertEquals(2L, XWebServer.queryValue("SELECT count(*) FROM tb_group_function WHERE group_id = 'GMOD_USERS'"));
		assertTrue(b.follow().contains("value=\"GMOD|USE\" checked"));

		Browser member = new Browser(), other = new Browser();
		member.login("gmember", "pw");
		other.login("gother", "pw");
		// The logged-in User objects are taken from each browser's session so permissions can be
		// checked without HTTP.
		User m = (User) member.session().getAttribute("LOGGED_USER"), o = (User) other.session().getAttribute("LOGGED_USER");
		Session s = DataSourcesManager.getInstance().getHibernateSession();
		try {
			assertTrue(UsersHelper.hasFunction(m, "GMOD", "USE", s));
			assertFalse(UsersHelper.hasFunction(o, "GMOD", "USE", s));
		} finally {
			// The session is opened here rather than inside a request, so the test must close it
			// itself.
			s.close();
		}
		assertTrue(visible(m, "GMOD"));
		assertFalse(visible(o, "GMOD"));

		b.post(M + "deleteFunctions.do", "id", "GMOD", "functionscheck", "USE");
		// Deleting the USE function also removes its grant, leaving only DEFAULT for the group.
		// Deleting the module then removes that grant too.
		assertEquals("DEFAULT", XWebServer.queryValue("SELECT string_agg(function_id, ',') FROM tb_group_function WHERE group_id = 'GMOD_USERS'"));
		b.post(M + "deleteModules.do", "modulescheck", "GMOD");
		assertNull(XWebServer.queryValue("SELECT 1 FROM tb_group_function WHERE group_id = 'GMOD_USERS' UNION SELECT 1 FROM tb_modules WHERE module_id = 'GMOD'"));
	}

	/** whether the administration menu item shows the module to the user (null: whether it lists it) */
	private static boolean visible(User user, String module) throws Exception {
		try {
			// Builds a fresh AdministrationMenuItem on each call and takes the child whose id ends
			// with "/" plus the module id. Returns false when no child matches.
			for (Iterator i = new AdministrationMenuItem("admin", "Administration", null).getChildren().iterator(); i.hasNext();) {
				MenuItem item = (MenuItem) i.next();
				if (item.getId().endsWith("/" + module)) {
					return user == null || item.isItemVisible(user);
				}
			}
			return false;
		} finally {
			// Closes everything on the local DataSourcesManager instance once the menu has been
			// read, whether or not a match was found.
			DataSourcesManager.getLocalInstance().closeAll();
		}
	}
}
