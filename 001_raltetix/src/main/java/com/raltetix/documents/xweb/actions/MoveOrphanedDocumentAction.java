/*
 * Puts a document into a category's contents and replaces the document's permissions with all of
 * the category's permissions, then saves both.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.xweb.actions.HibernateAction;

import java.util.Set;

import org.hibernate.Session;

public class MoveOrphanedDocumentAction extends HibernateAction {

	public void perform(Session session) throws Exception {

		Integer categoryId = Integer.valueOf(
				(String) this.getParameter("CATEGORY_ID"));
		
		Integer documentId = Integer.valueOf(
				(String) this.getParameter("DOCUMENT_ID"));
		
		Category category = (Category) session.get(Category.class, categoryId);
		Document document = (Document) session.get(Document.class, documentId);
		
		// Because contents is a Set, adding a document that is already there leaves a single
		// entry; the permissions are still reset.
		Set documents = category.getContents();
		Set permissions = category.getAllPermissions();
		
		document.setPermissions(permissions);

		documents.add(document);

		session.save(category);
		session.save(document);
	}
}
