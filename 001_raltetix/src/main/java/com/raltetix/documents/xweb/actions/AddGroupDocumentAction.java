/*
 * Grants group permissions on an existing document. perform reads the document id from contentId
 * and every group_id value straight from the request, adds one permission per group, and saves the
 * document. Any exception is logged, an error message is added to the error URL, and the exception
 * is rethrown.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.xweb.actions.HibernateAction;

import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Action to insert new group Document
 *  
 */
public class AddGroupDocumentAction extends HibernateAction {

	@Override
	public void init(Element dom) {
		try {
			super.init(dom);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void perform(Session s) throws Exception {
		try {

			String contentId = (String)getParameter("contentId");
			String[] groupsList= this.getRequest().getParameterValues("group_id");
			Document document = null;

			// Nothing happens when contentId is null or empty or no group_id value was sent.
			// Duplicate group values are passed through exactly as sent.
			if(contentId!=null && !contentId.equals("") && groupsList!=null){
				document = (Document) s.get(Document.class, Integer.valueOf(contentId));
				for (int i = 0; i < groupsList.length; i++) {
					document.addGroupPermission(groupsList[i], false, true);
				}
				s.save(document);
			}
		} catch (Exception exc) {
			logger_.error("Errore all'inserimento del documento", exc);
			super.appendParamToErrorUrl("errMsg",
					"Per un problema tecnico è stato impossibile aggiungere un documento");
			throw exc;
		}
	}

}
