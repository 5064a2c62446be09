/*
 * Checks group administration through the web actions and the database. Static groups are filled
 * from a typed list and an uploaded member file, then changed by removing or inserting from
 * another list. Dynamic groups hold a rule that decides membership when a user signs in. Groups
 * can be cloned with their functions, and deleting one also clears its memberships. MEMBERS
 * returns a group's members as one sorted, comma-joined string, so a whole membership is compared
 * in one assertion.
 */
package com.raltetix.xweb.groups;

import static com.raltetix.test.XWebServer.queryValue;
import static com.raltetix.xweb.users.UsersTest.createUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;
import com.raltetix.xweb.users.LoggedUser;

public class GroupsTest {

	/**
	 * string_agg with ORDER BY gives the same order on every run, for example gino,lia,ugo_1. A
	 * group with no members yields null.
	 */
	private static final String MEMBERS = "SELECT string_agg(user_id, ',' ORDER BY user_id) FROM tb_user_group WHERE group_id = ?";

	@Test
	public void staticGroupGetsMembersFromListAndFile() throws Exception {
		createUser("lia", "Rosa", "xweb");
		createUser("ugo_1", "Rosa", "xweb");
		Browser b = createUser("gino", "Rosa", "xweb");
		b.get("/xweb-res/groups/newgroup.xwb");
		// Members are taken from USERS_LIST, comma-separated with spaces allowed, and from the
		// uploaded file, one name per line. The stored group is the union of both.
		b.postMultipart("/xweb-res/groups/createStaticGroup.do?submittingComponent=newGroupForm", "GROUP_ID", "TEAM",
				"DESCRIPTION", "Team", "USERS_LIST", "gino, lia", "USERS_FILE", "file:team.txt:ugo_1\n");
		assertTrue(b.location.endsWith("/xweb-res/groups/usergroups/groupdetail.xwb?GROUP_ID=TEAM"));
		assertEquals("gino,lia,ugo_1", queryValue(MEMBERS, "TEAM"));
		// The upload leaves a copy named with _group_TEAM.csv under WEB-INF/upload, and this loop
		// deletes it.
		for (File f : new File(XWebServer.WEBAPP, "WEB-INF/upload").listFiles())
			if (f.getName().endsWith("_group_TEAM.csv"))
				f.delete();

		assertTrue(b.follow().contains("gino"));
		// opType remove with COL 1 reads the second CSV column, so gino and lia leave and only
		// ugo_1 stays.
		b.postMultipart("/xweb-res/groups/usergroups/updateGroups.do?submittingComponent=updateGroupForm", "GROUP_ID", "TEAM",
				"DESCRIPTION", "Team 2", "opType", "remove", "COL", "1", "USERS_LIST", "", "USERS_FILE", "file:team.csv:a,gino\nb,lia\n");
		assertEquals("ugo_1", queryValue(MEMBERS, "TEAM"));
		assertEquals("Team 2", queryValue("SELECT description FROM tb_groups WHERE group_id = 'TEAM'"));

		b.get("/xweb-res/groups/usergroups/groupdetail.xwb?GROUP_ID=TEAM");
		// insert with COL 0 reads the list: lia comes back, while the unknown user nobody is shown
		// on the page and not stored.
		b.postMultipart("/xweb-res/groups/usergroups/updateGroups.do?submittingComponent=updateGroupForm", "GROUP_ID", "TEAM",
				"DESCRIPTION", "Team", "opType", "insert", "COL", "0", "USERS_LIST", "lia,nobody");
		assertTrue(b.follow().contains("nobody"));
		assertEquals("lia,ugo_1", queryValue(MEMBERS, "TEAM"));
	}

	@Test
	public void dynamicGroupRuleHoldsAtSignIn() throws Exception {
		Browser b = createUser("nico", "Verdi", "xweb");
		// The rule tests the user's last name, and the redirect goes to the dynamic group list.
		b.post("/xweb-res/groups/createDynamicGroup.do", "GROUP_ID", "VERDI", "DESCRIPTION", "I Verdi", "RULE", "user.lastname == 'Verdi'");
		assertTrue(b.location.endsWith("/xweb-res/groups/dynamicgroups/grouplist.xwb"));
		// A new Browser signs in again because the rule is applied at sign-in, where the
		// LOGGED_USER session attribute is built.
		Browser nico = new Browser();
		nico.login("nico", "pw-nico");
		assertTrue(((LoggedUser) nico.session().getAttribute("LOGGED_USER")).isInGroup("VERDI"));

		// After the rule changes to Neri, a new sign-in no longer places nico, whose last name is
		// Verdi, in VERDI.
		b.post("/xweb-res/groups/dynamicgroups/updateDynamicGroup.do", "GROUP_ID", "VERDI", "DESCRIPTION", "I Neri", "RULE", "user.lastname == 'Neri'");
		nico = new Browser();
		nico.login("nico", "pw-nico");
		assertFalse(((LoggedUser) nico.session().getAttribute("LOGGED_USER")).isInGroup("VERDI"));

		// A rule that cannot be parsed sends the user back to the new-group page with errMsg, and
		// no row is written.
		b.post("/xweb-res/groups/createDynamicGroup.do", "GROUP_ID", "BAD", "DESCRIPTION", "", "RULE", "user.lastname ==");
		assertTrue(b.location.contains("/xweb-res/groups/newgroup.xwb?errMsg="));
		assertNull(queryValue("SELECT group_id FROM tb_groups WHERE group_id = 'BAD'"));
	}

	@Test
	public void groupIsClonedWithItsFunctionsAndDeletedButASystemGroupIsNot() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		// The clone copies the group functions, so both groups count the same and the count is
		// above zero.
		b.post("/xweb-res/users/cloneGroup.do", "CLONED_GROUP_ID", "XWEB_ADMIN", "GROUP_ID", "ADMIN2", "DESCRIPTION", "Copia");
		String functions = "SELECT count(*) FROM tb_group_function WHERE group_id = ?";
		assertEquals(queryValue(functions, "XWEB_ADMIN"), queryValue(functions, "ADMIN2"));
		assertTrue((Long) queryValue(functions, "ADMIN2") > 0);

		// A membership is inserted directly so the delete can be shown to clear tb_user_group as
		// well.
		XWebServer.update("INSERT INTO tb_user_group (user_id, group_id) VALUES ('xweb.dev', 'ADMIN2')");
		// EVERYONE is sent along with ADMIN2 but survives the delete, while ADMIN2 is removed.
		b.post("/xweb-res/groups/deleteGroup.do", "groupscheck", "ADMIN2", "groupscheck", "EVERYONE");
		assertNull(queryValue("SELECT user_id FROM tb_user_group WHERE group_id = 'ADMIN2'"));
		assertTrue(b.location.endsWith("/xweb-res/groups/grouptypeslist.xwb"));
		assertNull(queryValue("SELECT group_id FROM tb_groups WHERE group_id = 'ADMIN2'"));
		assertEquals("EVERYONE", queryValue("SELECT group_id FROM tb_groups WHERE group_id = 'EVERYONE'"));
	}
}
