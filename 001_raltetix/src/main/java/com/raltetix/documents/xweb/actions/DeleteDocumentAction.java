/*
 * Deletes one document, or all the documents ticked in a list, after checking write access for
 * each with the static hasUserPermission, which EditDocumentAction also calls. init resolves the
 * documentDir storage directory. A contentId of -1 means the ids come from the request's index
 * checkbox values, and any other contentId is the single id to process. Each document is removed
 * from its categories. Only when a delete parameter is present are its versions, their stored
 * files and the document itself deleted.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.utils.DocumentManager;
import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.messages.Permission;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Action to delete Document(s)
 * 
 *  
 */
public class DeleteDocumentAction extends HibernateAction {

	/** Logger */
	static Logger logger_ = Logger.getLogger(DeleteDocumentAction.class
			.getName());

	/**
	 * Storage directory from documentDir. Saved version file names are resolved against it before
	 * deletion.
	 */
	private File basePath_;

	// Costante usata x leggere il valore di ceckbox
	public final static String INDEX = "index";

	@Override
	public void init(Element dom) throws Exception {
		super.init(dom);
		basePath_ = new File(this.getServletContext().getInitParameter(
				"documentDir"));
		if (!basePath_.exists() || basePath_.isFile()) { throw new ConfigurationException(
				"Context param " + basePath_
						+ " doesn't exist or is not a directory" ); }
	}

	/**
	 * The method is static and takes the user as an argument, so callers supply the session user
	 * themselves. A GROUP permission matches when its principal is one of the user's groups. Any
	 * other type matches only a LoggedUser whose id equals the principal. Read access needs any
	 * match, while write access needs a matching permission with the write flag, and later
	 * permissions can still grant it.
	 */
	static boolean hasUserPermission(User user, Document doc, boolean write) {
		Iterator itPerm = doc.getPermissions().iterator();
		Permission currentPermission;
		while (itPerm.hasNext()) {
			currentPermission = (Permission) itPerm.next();
			if ("GROUP".equals(currentPermission.getPrincipalType())) {
				Set userGroups = user.getAssociatedGroups();
				String group;
				for (Iterator iter = userGroups.iterator(); iter.hasNext();) {
					group = (String) iter.next();
					if (group.equals(currentPermission.getPrincipal())) {
						if (!write) { return true; }
						if (currentPermission.isWritePermission()) { return true; }
						break; // it is possible to have a better permission
								// elsewhere
					}
				}
			} else if (user instanceof LoggedUser) {
				if (((LoggedUser) user).getId().equals(
						currentPermission.getPrincipal())) {
					if (!write) { return true; }
					if (currentPermission.isWritePermission()) { return true; }
				}
			}
		}
		return false;

	}

	@Override
	public void perform(Session s) throws Exception {
		List<String> docId = new ArrayList<>();
		// contentId is parsed as a number, so a missing or non-numeric value throws before any
		// document is read.
		if (Integer.parseInt((String) getParameter("contentId"))==-1)
		{	// Va letto dalla request xche è la checkbox
			String[] documentList = this.getRequest().getParameterValues(INDEX);
			// Because of the null check, an absent index list yields no ids. Nothing is changed,
			// yet categoryId is still passed on.
			for (int i = 0; documentList != null && i < documentList.length; i++) {
				docId.add(documentList[i]);
			}
		}
		else
		{	// il contentId è uno solo
			docId.add((String) getParameter("contentId"));
		}
		for (String documentId : docId) {
			Document document = (Document) s.get(Document.class, Integer
			.valueOf(documentId));

			// The check runs for each document before it is changed. A refused document throws,
			// leaving any earlier documents already changed in the session.
			if (!hasUserPermission((User) this.getRequest().getSession().getAttribute(
					"LOGGED_USER"), document, true)) {
				throw new Exception(
						"Attenzione! Non si dispongono delle autorizzazioni "
								+ "necessari ad eliminare i documenti selezionati.");
			}
			document.removeAllCategories();
			if (((String) getParameter("delete")) != null) {
				List documentVersions = document.getDocumentVersions();
				Iterator iter = documentVersions.iterator();
				while (iter.hasNext()) {
					DocumentVersion documentVersion = (DocumentVersion) iter
							.next();
					DocumentManager.deleteFile(basePath_.getAbsolutePath()
							+ "/" + documentVersion.getSavedFileName());
					// Attachments of this version are detached before it is deleted, so none keeps
					// a link to a removed version.
					for (DocumentVersion attachment : documentVersion.getAttachments()) { attachment.setAttachedTo(null); }
					s.delete(documentVersion);
				}
				s.delete(document);
			}
		}
		// categoryId is parsed only after the loop, so a bad value fails after the documents have
		// been processed.
		Integer categoryId = Integer.valueOf((String) getParameter("categoryId"));

		appendParamToUrl("categoryId", String.valueOf(categoryId));
	}

}
