/*
 * Updates the metadata, permissions and language of an existing document, or creates a new one
 * when contentId is -1. For an existing document, the session user must pass
 * DeleteDocumentAction.hasUserPermission with write access. All permissions are then cleared and
 * rebuilt from the read/write group and user parameters, the metadata is copied from the request,
 * and the document is saved. Failures are logged, added to the error URL and rethrown.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.hibernateentities.XWebUser;

import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Action to insert Document
 * 
 */
public class EditDocumentAction extends HibernateAction {

	public static final String AUTHOR = "AUTORE";

	public static final String SUBJECT = "SOGGETTO";

	public static final String DESCRIPTION = "DESCRIZIONE";

	public static final String KEYWORDS = "CHIAVI";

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

			String author = (String) getParameter(AUTHOR);
			String subject = (String) getParameter(SUBJECT);
			String keywords = (String) getParameter(KEYWORDS);
			String descr = (String) getParameter(DESCRIPTION);
			String contentId = (String) getParameter("contentId");
			String readGroups = (String) getParameter("readGroups");
			String writeGroups = (String) getParameter("writeGroups");
			String readUsers = (String) getParameter("readUsers");
			String writeUsers = (String) getParameter("writeUsers");
			String temp[] = (String[]) getParameter("locale");
			Document document = null;
			
			// contentId must be present, because equals is called on it. The value -1 selects the
			// new-document branch, which skips the permission check.
			if (!contentId.equals("-1")) {
					document = (Document)s.get(Document.class, Integer.valueOf(contentId));
					if (!DeleteDocumentAction.hasUserPermission((User) this.getRequest().getSession().getAttribute(
							"LOGGED_USER"), document, true)) {
						throw new Exception(
								"Attenzione! Non si dispongono delle autorizzazioni "
										+ "necessarie a modificare il documento.");
					}
				} else {
					document = new Document();
				}
			// Permissions are replaced, not merged. An empty readGroups or readUsers leaves the
			// document with no permission of that kind, and writeGroups or writeUsers are only
			// used together with their matching read list.
			document.removeAllPermission();
			if(readGroups!=null && !readGroups.equals("")){
				document.addGroupPermissions(readGroups, writeGroups, "GROUP");
				}
			if(readUsers!=null && !readUsers.equals("")){
				document.addUserPermissions(readUsers, writeUsers, "USER");
				}
				document.setAuthor(author);
				document.setSubject(subject);
				document.setDescription(descr);
				document.setKeywords(keywords);
				
			// without a locale the language of the logged user is used
			if(temp[0]==null || temp[0].trim().length()==0){
				// The fallback language comes from the session user's locale. Here LOGGED_USER is
				// cast to XWebUser, whereas the permission check casts it to User.
				String languageLoggedUser = ((XWebUser)this.getRequest().getSession().getAttribute("LOGGED_USER")).getLocale()
				.getLanguage();
				document.setLanguage(languageLoggedUser);
			} else {
				document.setLanguage(temp[0]);
			}		
			s.save(document);
		} catch (Exception exc) {
			logger_.error("Errore all'inserimento del documento", exc);
			super.appendParamToErrorUrl("errMsg",
					"Per un problema tecnico é stato impossibile aggiungere un documento");
			throw exc;
		}
	}

}
