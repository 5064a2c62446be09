/*
 * Manages users through the administration forms as root and checks the database afterwards with
 * queryValue: group membership, update, clone, delete, setting another user's password and
 * refusing an unknown domain. createUser is public and returns the root Browser left on the create
 * action's answer, so its status and location can be checked by the caller.
 */
package com.raltetix.xweb.users;

import static com.raltetix.test.XWebServer.queryValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltetix.test.Browser;

public class UsersTest {

	/** signs in as root and creates a user through the new user form; returns the root browser */
	public static Browser createUser(String id, String lastname, String domain) throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		// The form page is opened before its multipart post, which names the submitting component
		// in the query.
		b.get("/xweb-res/users/newuser.xwb");
		// The password is "pw-" plus the id, so anna signs in below with pw-anna.
		b.postMultipart("/xweb-res/users/createUser.do?submittingComponent=newUserForm", "USER_ID", id, "PASSWORD", "pw-" + id,
				"LASTNAME", lastname, "GENDER", "F", "LOCALE", "it_IT", "BIRTHDATE", "15/03/1980", "DOMAIN_NAME", domain);
		return b;
	}

	@Test
	public void createdUserWithTwoGroupsSignsIn() throws Exception {
		Browser b = createUser("anna", "Bianchi", "xweb");
		// A created user gets a redirect to its detail page.
		assertEquals(302, b.status);
		assertTrue(b.location, b.location.endsWith("/xweb-res/users/userdetail.xwb?USER_ID=anna"));
		assertTrue(b.follow().contains("15/03/1980"));
		// Each repeated groupchecked value adds one group.
		b.post("/xweb-res/users/addUserToGroup.do", "USER_ID", "anna", "groupchecked", "XWEB_ADMIN", "groupchecked", "DEBUG");
		assertTrue(b.location.endsWith("/xweb-res/users/usergroup.xwb?USER_ID=anna"));
		// count(*) comes back as a long, hence 2L.
		assertEquals(2L, queryValue("SELECT count(*) FROM tb_user_group WHERE user_id = 'anna'"));
		b.post("/xweb-res/users/removeUserFromGroup.do", "USER_ID", "anna", "usergroupschecked", "DEBUG");
		// Removing DEBUG leaves one row, XWEB_ADMIN.
		assertEquals("XWEB_ADMIN", queryValue("SELECT group_id FROM tb_user_group WHERE user_id = 'anna'"));

		Browser anna = new Browser();
		anna.login("anna", "pw-anna");
		LoggedUser user = (LoggedUser) anna.session().getAttribute("LOGGED_USER");
		assertEquals("anna", user.getId());
		assertTrue(user.isInGroup("XWEB_ADMIN"));
	}

	@Test
	public void userIsUpdatedClonedAndDeleted() throws Exception {
		Browser b = createUser("bruno", "Neri", "xweb");
		b.post("/xweb-res/users/addUserToGroup.do", "USER_ID", "bruno", "groupchecked", "XWEB_ADMIN");
		b.get("/xweb-res/users/edituser.xwb?USER_ID=bruno");
		// An empty BIRTHDATE is accepted, and the locale en_GB is stored with language en.
		b.postMultipart("/xweb-res/users/updateUser.do?submittingComponent=editUserForm", "USER_ID", "bruno", "LASTNAME", "Neri",
				"CITY", "Pisa", "GENDER", "M", "BIRTHDATE", "", "LOCALE", "en_GB");
		assertTrue(b.location.endsWith("/xweb-res/users/userdetail.xwb?USER_ID=bruno"));
		// City, gender and language joined with spaces in one value.
		assertEquals("Pisa M en", queryValue("SELECT city || ' ' || gender || ' ' || language FROM tb_users WHERE user_id = 'bruno'"));

		b.get("/xweb-res/users/cloneuser.xwb?CLONED_USER_ID=bruno");
		// Cloning copies the groups of the cloned user, so bruno2 gets XWEB_ADMIN.
		b.postMultipart("/xweb-res/users/cloneUser.do?submittingComponent=cloneUserForm", "CLONED_USER_ID", "bruno",
				"USER_ID", "bruno2", "PASSWORD", "x", "LASTNAME", "Neri", "GENDER", "M", "LANGUAGE", "it", "COUNTRY", "IT", "DOMAIN_NAME", "xweb");
		assertEquals("XWEB_ADMIN", queryValue("SELECT group_id FROM tb_user_group WHERE user_id = 'bruno2'"));

		// Each repeated usercheck value deletes one user.
		b.post("/xweb-res/users/deleteUser.do", "usercheck", "bruno", "usercheck", "bruno2");
		assertTrue(b.location.endsWith("/xweb-res/users/userlist.xwb"));
		assertEquals(0L, queryValue("SELECT count(*) FROM tb_users WHERE user_id LIKE 'bruno%'"));
	}

	@Test
	public void otherUsersPasswordIsSet() throws Exception {
		Browser b = createUser("carla", "Gialli", "xweb");
		// Different new and confirm passwords are refused with a message.
		b.post("/xweb-res/users/changeOtherUsersPassword.do", "USER_ID", "carla", "newpassword", "a", "confirmpassword", "b");
		assertTrue(b.follow().contains("Le Password non coincidono"));
		b.post("/xweb-res/users/changeOtherUsersPassword.do", "USER_ID", "carla", "newpassword", "nuova", "confirmpassword", "nuova");
		assertTrue(b.follow().contains("Password cambiata"));
		// The stored password is the PasswordUtils hash of the new one.
		assertEquals(PasswordUtils.hashPassword("nuova"), queryValue("SELECT password FROM tb_users WHERE user_id = 'carla'"));
	}

	@Test
	public void unknownDomainIsRefused() throws Exception {
		// An unknown domain sends the browser back to the new user form with an error, and no row
		// is written.
		Browser b = createUser("elena", "Blu", "nowhere");
		assertTrue(b.location.contains("/xweb-res/users/newuser.xwb"));
		assertTrue(b.follow().contains("operazione non"));
		assertNull(queryValue("SELECT user_id FROM tb_users WHERE user_id = 'elena'"));
	}
}
