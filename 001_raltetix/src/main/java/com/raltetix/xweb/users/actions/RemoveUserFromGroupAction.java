/*
 * Removes the user named by the USER_ID request parameter from every group checked in
 * "usergroupschecked", then saves that user once through the given Hibernate session.
 */
package com.raltetix.xweb.users.actions;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;

import org.hibernate.Session;

public class RemoveUserFromGroupAction extends HibernateAction {

	 static String USERGROUPS_CHECKED = "usergroupschecked";
	
	static String[] paramNames = { RemoveUserFromGroupAction.USERGROUPS_CHECKED };

	@Override
	public void perform(Session session) throws Exception {
		try {
			String userId=getRequest().getParameter("USER_ID");
			HibernateUser usertmp = (HibernateUser)session.get(HibernateUser.class,userId);		
			String[] checks=getRequest().getParameterValues(USERGROUPS_CHECKED);
			for (int i = 0; i < checks.length; i++) {
				String groupId = checks[i];
				// removeGroup only drops the id from the static group set, so dynamic and system
				// groups are untouched.
				usertmp.removeGroup(groupId);
			}
			session.update(usertmp);
		} catch (Exception e) {
			logger_.error("Error removing user from group",e);
			// On failure a fixed Italian message is set as the action error and the exception is
			// rethrown.
			super.setError("Per un problema tecnico non è stato possibile rimovere un utente da un gruppo");
			throw e;
		}
	}

}
