/*
 * Deletes the content records whose ids are in the repeated pollscheck parameter, using the
 * Hibernate session passed in by the HibernateAction base class. On any failure it logs, adds
 * errMsg to the base class's error URL and rethrows.
 */
package com.raltetix.xweb.actions;

import com.raltetix.xweb.hibernateentities.messages.WFContent;

import org.hibernate.Session;

public class DeletePollAction extends HibernateAction {
	
	public static String POLL_CHECKED = "pollscheck";

	
	@Override
	public void perform(Session session) throws Exception {
		try {
			
			String pollList[] = getRequest().getParameterValues(
					POLL_CHECKED);
			for (int i = 0; i < pollList.length; i++) {
				Integer contentId = Integer.valueOf(pollList[i]);
				WFContent content = (WFContent) session.get(WFContent.class,
						contentId);
				session.delete(content);
			}

		} catch (Exception e) {
    		 logger_.error("Cancellazione non effettuata a causa di un problema tecnico", e);
    		 super.appendParamToErrorUrl("errMsg", "Cancellazione non effettuata a causa di un problema tecnico");
    		 throw e;
         }
		
	}

}
