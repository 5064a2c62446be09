/*
 * Creates a child category under the category given by `categoryId` and rejects the request if
 * that parent already has a child with the same name. `ENABLED` arrives as a String array; only
 * its first value counts, and "T" in any case means enabled. The creator's user id always gets a
 * permission. Group and user permissions are added from the read/write lists only when the read
 * list is non-empty. Parent and child are then saved in the supplied session.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.LoggedUser;

import java.util.HashMap;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class InsertCategory extends HibernateAction {
	
	public static final String NAME = "NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String ENABLED = "ENABLED";
	public static final String CATEGORY_ID = "categoryId";
	
	public void perform(Session session) throws Exception {

			
		String categoryName = (String) this.getParameter(NAME);
		String description = (String) this.getParameter(DESCRIPTION);
		boolean enabled = ((String[]) this.getParameter(ENABLED))[0]
				.equalsIgnoreCase("T");
		Integer categoryId = Integer.valueOf(
				(String) this.getParameter(CATEGORY_ID));
		
		String readGroups = (String) this.getParameter("readGroups");
		String writeGroups = (String) this.getParameter("writeGroups");
		String readUsers = (String) this.getParameter("readUsers");
		String writeUsers = (String) this.getParameter("writeUsers");
		
		Criteria checkName = session.createCriteria(Category.class);
		
		// An unknown id yields null here; if no name clash is found, the call to `addChild` below
		// then throws `NullPointerException`.
		Category parentCategory = (Category) session.get(Category.class, categoryId);
	
		HashMap filter = new HashMap() ;
		filter.put("name", categoryName) ;
		filter.put("parent", parentCategory) ;
		
		// Matches rows whose `name` and `parent` both equal the values in the filter.
		checkName = checkName.add (Restrictions.allEq(filter)) ;
		
		List result = checkName.list() ;	
			
		// The `categoryExists` error key is set before throwing, and the exception stops the
		// action before anything is saved.
		if (result.size() > 0) {
			setError("categoryExists") ;
			throw new Exception("La categoria " + categoryName + " esiste gi\u00e0") ;
		}

		Category category = new Category();
		category.setName(categoryName);
		category.setParent(parentCategory);
		category.setEnabled(enabled);
		category.setDescription(description);

		parentCategory.addChild (category);
				
		category.addLoggedPermission (((LoggedUser)this.getRequest().getSession()
				.getAttribute("LOGGED_USER")).getId()) ;
		
		// Only the read list decides whether the write list is applied, so `writeGroups` may be
		// null or empty here.
		if (readGroups != null && !readGroups.equals("")) {
			category.addGroupPermissions(readGroups, writeGroups, "GROUP");
		}
		
		if (readUsers != null && !readUsers.equals("")) {
			category.addUserPermissions(readUsers, writeUsers, "USER");
		}		

		session.save(parentCategory);
		session.save(category);

	}
	
}
