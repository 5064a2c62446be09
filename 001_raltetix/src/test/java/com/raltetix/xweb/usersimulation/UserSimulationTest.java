/*
 * Checks that an administrator can take over another user's session and return. Starting from the
 * user's detail page redirects through /homepage to that user's home page, shows the simulation
 * banner, and limits the menu and pages to what that user may see; stopping returns to the detail
 * page as root. An unknown user leaves the administrator signed in and not simulating.
 */
package com.raltetix.xweb.usersimulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;

public class UserSimulationTest {

	private static final String DETAIL = "/xweb-res/users/userdetail.xwb?USER_ID=";

	@Test
	public void administratorSimulatesAUserAndComesBack() throws Exception {
		Browser b = new Browser();
		// The user's homepage is the page that the /homepage redirect is expected to lead to.
		XWebServer.update("INSERT INTO tb_users (user_id, user_type, homepage) VALUES ('sim.user', 'XWEB_USER', '/fpm/index.xwb')");
		b.login("root", "root");
		assertTrue(b.get("/fpm/index.xwb").contains("expandId=%2Fadmin"));
		assertTrue(b.get(DETAIL + "sim.user").contains("startSimulatedSession.do?USER_ID=sim.user"));
		// Stopping the simulation later returns to this referer.
		b.referer = DETAIL + "sim.user";
		b.get("/xweb-res/users/startSimulatedSession.do?USER_ID=sim.user");
		assertTrue(b.location, b.location.endsWith("/homepage?USER_ID=sim.user"));
		b.follow();
		assertTrue(b.location, b.location.endsWith("/fpm/index.xwb"));
		String menu = b.follow();
		assertTrue(menu, menu.contains("Simulazione dell'utente sim.user") && menu.contains("da parte di root"));
		assertTrue(menu.contains("expandId=%2Ffpm") && !menu.contains("expandId=%2Fadmin"));
		b.get("/xweb-res/main.xwb");
		// The simulated user may not open main.xwb.
		assertEquals(403, b.status);
		b.get("/stopSimulatedSession.do");
		assertTrue(b.location, b.location.endsWith(DETAIL + "sim.user"));
		menu = b.get("/fpm/index.xwb");
		assertTrue(menu.contains("expandId=%2Fadmin") && !menu.contains("Simulazione"));
		assertTrue(b.get("/xweb-res/main.xwb").contains("User: root"));
	}

	@Test
	public void simulatingAnUnknownUserKeepsTheAdministrator() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		b.get("/xweb-res/users/startSimulatedSession.do?USER_ID=no.such.user");
		assertTrue(b.location, b.location.contains("/xweb-res/users/userlist.xwb?errMsg="));
		assertTrue(b.follow().contains("Impossibile caricare l&#039;utente !"));
		String main = b.get("/xweb-res/main.xwb");
		assertTrue(main.contains("User: root") && !main.contains("Simulazione"));
		// A SimulatedSessionManager over the same session reports no simulation.
		assertFalse(new SimulatedSessionManager(b.session()).isSimulating());
	}
}
