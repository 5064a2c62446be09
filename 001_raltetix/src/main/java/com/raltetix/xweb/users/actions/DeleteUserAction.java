/*
 * Deletes, in the Hibernate session given to perform, each user whose id arrives among the
 * "usercheck" request values.
 */
package com.raltetix.xweb.users.actions;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;

import org.hibernate.Session;

public class DeleteUserAction extends HibernateAction {

	public static String USERS_CHECKED="usercheck";
	
	static String[] paramNames = {USERS_CHECKED};

	@Override
	public void perform(Session session) throws Exception {
		try {
			String[] checks=getRequest().getParameterValues(USERS_CHECKED);
			for (int i = 0; i < checks.length; i++) {
				String userId = checks[i];
				// Each id is loaded and then deleted in turn.
				HibernateUser user = (HibernateUser)session.get(HibernateUser.class,userId);
				session.delete(user);
			}		
		} catch (Exception e) {
			// A failure is logged, its message kept as the action error, then rethrown so the
			// caller sees it too.
			logger_.error("Error deleting user",e);
			super.setError(e.getMessage());
			throw e;
		}
	}

}
