/*
 * Removes each group listed in the `group_id` request values from the permissions of document
 * `contentId`, then saves the document.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.xweb.actions.HibernateAction;

import org.hibernate.Session;
import org.w3c.dom.Element;

public class RemoveGroupDocumentAction extends HibernateAction {


	/**
	 * Checked failures from the base `init` are rethrown unchecked, so the caller of `init` still
	 * sees them.
	 */
	public void init(Element element) {
		try {
			super.init(element);
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new IllegalStateException(exc);
		}
	}	
	
	public void perform(Session session) throws Exception {

		try {
			String contentId = (String)this.getParameter("contentId");       
			String[] groups = getRequest().getParameterValues("group_id");
			
			Document document = null ;
			// An empty or missing `contentId` skips all work; with no `group_id` values the
			// document is saved unchanged.
			if (contentId != null && !contentId.equals("")) {
				document = (Document) session.get(Document.class, Integer.valueOf(contentId));
				
				for (int i = 0; groups != null && i < groups.length; i++) {
					document.removeGroupsPermission(groups[i]);
				}
						
				session.save (document) ;
			}
		}
		catch (Exception exc) {
			// Logs the error, adds the user-facing `errMsg`, and rethrows so the base action still
			// sees the failure.
			logger_.error("Errore nella rimozione del gruppo dal documento", exc) ;
			super.appendParamToErrorUrl("errMsg", "Per un problema tecnico \u00e8 stato impossibile rimuovere la permission dal documento");
			throw exc ;
		}
	}
}
