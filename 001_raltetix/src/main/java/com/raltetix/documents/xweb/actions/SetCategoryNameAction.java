/*
 * Overwrites the name, description, enabled flag and full permission set of category
 * `currentCategoryId` from request parameters, then saves it.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.actions.HibernateAction;

import org.hibernate.Session;

public class SetCategoryNameAction extends HibernateAction {

	public SetCategoryNameAction() {
		super();
	}
	
	public void perform(Session session) throws Exception {
			
		Integer categoryId = Integer.valueOf((String) this.getParameter("currentCategoryId"));
	
		Category category = (Category) session.get(Category.class, categoryId);
		
		category.setName(getRequest().getParameter("name"));
		category.setDescription(getRequest().getParameter("description"));
		// Only "true" in any case enables the category; a missing parameter disables it.
		category.setEnabled("true".equalsIgnoreCase(getRequest().getParameter("enabled")));
		
		String readGroups = (String) this.getParameter("readGroups");
		String writeGroups = (String) this.getParameter("writeGroups");
		String readUsers = (String) this.getParameter("readUsers");
		String writeUsers = (String) this.getParameter("writeUsers");
		// Clearing first makes the submitted lists replace the old permissions completely; if both
		// read lists are empty, the category keeps no permissions. Both read parameters must be
		// present, because they are compared with `equals`.
		category.removeAllPermission();
		if (!readGroups.equals("")) {
			category.addGroupPermissions(readGroups, writeGroups, "GROUP");
		}
		
		if (!readUsers.equals("")) {
			category.addUserPermissions(readUsers, writeUsers, "USER");
		}	

		session.save(category);
	}
}
