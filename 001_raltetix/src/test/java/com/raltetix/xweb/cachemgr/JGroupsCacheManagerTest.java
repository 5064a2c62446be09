/*
 * Builds each member from an inline cacheMgr element naming the protocol stack, group and state
 * timeout, then checks that puts, removals and a locked miss on one member are seen by the other.
 * b is created only after a has an entry, so it must receive a's existing state. Both members are
 * destroyed in finally, b first and only if it was created.
 */
package com.raltetix.xweb.cachemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import com.raltetix.xweb.cachemgr.jgroupscache.JGroupsCacheManager;

/** Two replicated cache managers in this JVM on the loopback stack of jgroups-loopback.xml. */
public class JGroupsCacheManagerTest {

	private static JGroupsCacheManager member() throws Exception {
		String xml = "<cacheMgr><class>" + JGroupsCacheManager.class.getName() + "</class>"
				+ "<protocol-stack>jgroups-loopback.xml</protocol-stack><group-name>XWebCacheTest</group-name>"
				+ "<state-timeout>3000</state-timeout></cacheMgr>";
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		JGroupsCacheManager mgr = new JGroupsCacheManager();
		mgr.init(e);
		return mgr;
	}

	@Test
	public void membersReplicatePutsRemovesAndLocksAndANewMemberGetsTheState() throws Exception {
		final JGroupsCacheManager a = member();
		JGroupsCacheManager b = null;
		try {
			a.addtoCache("menus", "top", "menu A");
			b = member();
			assertEquals("menu A", b.getCachedObject("menus", "top"));
			b.addtoCache("menus", "side", "menu B");
			assertEquals("menu B", a.getCachedObject("menus", "side"));
			a.getCache("menus").remove("top");
			assertNull(b.getCachedObject("menus", "top"));
			// a miss with lock on one member makes the other wait for the producer's put
			assertNull(a.getCache("menus").get("late", true));
			// The producer waits 700 ms before its put, so b's get is already waiting when the
			// value arrives.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
					}
					a.addtoCache("menus", "late", "produced");
				}
			}.start();
			assertEquals("produced", b.getCache("menus").get("late"));
		} finally {
			if (b != null) {
				b.destroy();
			}
			a.destroy();
		}
	}
}
