/*
 * Checks the resource-collection pages (create, regroup, update and delete) and how group lists
 * decide access. collection() builds a collection through the same pages an administrator uses,
 * then drops the EVERYONE group that every new collection starts with, so only the listed groups
 * remain. groups() reads the stored list back from the database, sorted and comma-joined, for
 * comparison.
 */
package com.raltetix.xweb.auth.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.users.PasswordUtils;

public class ResourceCollectionsTest {

	private static final String A = "/xweb-res/authorization/";

	private static Browser signIn(String user, String password) throws Exception {
		Browser b = new Browser();
		b.login(user, password);
		return b;
	}

	private static String groups(String collection) throws Exception {
		// ORDER BY inside string_agg makes the string stable, for example
		// DEBUG,EVERYONE,XWEB_ADMIN; a collection with no group rows gives NULL.
		return (String) XWebServer.queryValue("SELECT string_agg(group_id, ',' ORDER BY group_id) FROM tb_resource_collection_group"
				+ " WHERE collection_name = ?", collection);
	}

	/** creates a collection through the page and leaves it limited to the given groups */
	private static void collection(Browser root, String name, String url, String... groups) throws Exception {
		root.get(A + "resource_collections.xwb");
		root.postMultipart(A + "createResourceCollection.do?submittingComponent=rc_create", "name", name, "description",
				"test", "urlPattern", url);
		assertEquals(302, root.status);
		assertTrue(root.location.endsWith(A + "resource_collections.xwb"));
		// Builds name plus repeated group_id pairs; for RC_G1 and RC_G2 the post carries name,
		// rcOr, group_id, RC_G1, group_id, RC_G2.
		String[] add = { "name", name };
		for (String g : groups) {
			add = concat(add, "group_id", g);
		}
		root.post(A + "addGroupsToResourceCollection.do", add);
		assertTrue(root.location, root.location.endsWith(A + "resource_collection.xwb?name=" + name));
		// Removing EVERYONE only after the other groups are added means the collection is never
		// left without groups in between.
		root.post(A + "removeGroupsFromResourceCollection.do", "name", name, "group_id", "EVERYONE");
		// The comparison holds only if the caller lists the groups in alphabetical order, because
		// groups() returns them sorted.
		assertEquals(String.join(",", groups), groups(name));
	}

	private static String[] concat(String[] a, String... b) {
		// Copies a into a longer array and appends b after it; neither input array is changed.
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static void user(String id, String... groups) throws Exception {
		XWebServer.update("INSERT INTO tb_users (user_id, user_type, password) VALUES (?, 'XWEB_USER', ?)", id,
				PasswordUtils.hashPassword("pw"));
		for (String g : groups) {
			XWebServer.update("INSERT INTO tb_user_group (user_id, group_id) VALUES (?, ?)", id, g);
		}
	}

	@Test
	public void collectionIsCreatedGivenGroupsUpdatedAndDeleted() throws Exception {
		Browser root = signIn("root", "root");
		root.get(A + "resource_collections.xwb");
		root.postMultipart(A + "createResourceCollection.do?submittingComponent=rc_create", "name", "rcJobs",
				"description", "jobs", "urlPattern", "/rcjobs");
		// A new collection starts with only EVERYONE and with its constraints enabled.
		assertEquals("EVERYONE", groups("rcJobs"));
		assertEquals(true, XWebServer.queryValue("SELECT constraints_enabled FROM tb_resource_collections WHERE collection_name = 'rcJobs'"));
		root.post(A + "addGroupsToResourceCollection.do", "name", "rcJobs", "group_id", "DEBUG", "group_id", "XWEB_ADMIN");
		assertEquals("DEBUG,EVERYONE,XWEB_ADMIN", groups("rcJobs"));
		root.post(A + "removeGroupsFromResourceCollection.do", "name", "rcJobs", "group_id", "EVERYONE", "group_id", "DEBUG");
		assertEquals("XWEB_ADMIN", groups("rcJobs"));
		assertTrue(root.follow().contains("value=\"XWEB_ADMIN\""));
		user("rcOut");
		Browser out = signIn("rcOut", "pw");
		out.get("/rcjobs/page.xwb");
		assertEquals(403, out.status);
		root.postMultipart(A + "updateResourceCollection.do?submittingComponent=resource_browser_form", "name", "rcJobs",
				"description", "changed", "urlPattern", "/rcjobs2");
		assertTrue(root.location, root.location.endsWith("resource_collection.xwb?name=rcJobs"));
		// Once the pattern moves to /rcjobs2, the old path is no longer covered and falls through
		// to 404, and the stored flag shows the update turned constraints off.
		out.get("/rcjobs/page.xwb");
		assertEquals(404, out.status);
		assertEquals(false, XWebServer.queryValue("SELECT constraints_enabled FROM tb_resource_collections WHERE url_pattern = '/rcjobs2'"));
		assertTrue(root.get(A + "resource_collections.xwb").contains("changed"));
		root.postMultipart(A + "deleteResourceCollections.do?submittingComponent=rc_delete", "name", "rcJobs");
		assertTrue(root.location.endsWith("resource_collections.xwb"));
		assertNull(XWebServer.queryValue("SELECT description FROM tb_resource_collections WHERE collection_name = 'rcJobs'"));
	}

	@Test
	public void groupsAreOredWithinACollectionCollectionsAndedAndRootPasses() throws Exception {
		Browser root = signIn("root", "root");
		for (String g : new String[] { "RC_G1", "RC_G2", "RC_G3" }) {
			XWebServer.update("INSERT INTO tb_groups (group_id, group_type_id) VALUES (?, 1)", g);
		}
		user("rc1", "RC_G1");
		user("rc2", "RC_G2");
		user("rc13", "RC_G1", "RC_G3");
		user("rc0");
		Browser u1 = signIn("rc1", "pw"), u2 = signIn("rc2", "pw"),
				u13 = signIn("rc13", "pw"), u0 = signIn("rc0", "pw");
		// not found = let through the filter, 403 = refused
		u0.get("/rclock/page.xwb");
		assertEquals(404, u0.status);

		// rcOr covers /rclock and needs RC_G1 or RC_G2; rcAnd covers /rclock/deep and needs RC_G3,
		// and because both patterns match the deeper path, both must pass there.
		collection(root, "rcOr", "/rclock", "RC_G1", "RC_G2");
		collection(root, "rcAnd", "/rclock/deep", "RC_G3");
		for (Browser b : new Browser[] { u1, u2, u13, root }) {
			b.get("/rclock/page.xwb");
			assertEquals(404, b.status);
		}
		u0.get("/rclock/page.xwb");
		assertEquals(403, u0.status);
		for (Browser b : new Browser[] { u13, root }) {
			b.get("/rclock/deep/page.xwb");
			assertEquals(404, b.status);
		}
		// rc1 has RC_G1 but not RC_G3, so it passes rcOr and fails rcAnd.
		u1.get("/rclock/deep/page.xwb");
		assertEquals(403, u1.status);
		// An anonymous visitor to a protected path gets the login form instead of the not-found
		// page.
		String anonymous = new Browser().get("/rclock/page.xwb");
		assertTrue(anonymous, anonymous.contains("j_password"));
		assertFalse(anonymous.contains("Not Found"));
	}
}
