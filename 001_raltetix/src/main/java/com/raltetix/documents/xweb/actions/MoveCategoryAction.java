/*
 * Moves category `currentCategoryId` from parent `parentCurrentCategoryId` to new parent
 * `parentId`, and refuses a target that is the category itself or one of its descendants. All
 * three categories are saved afterwards in the supplied session.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.actions.HibernateAction;

import org.hibernate.Session;

public class MoveCategoryAction extends HibernateAction {

	public static final String CATEGORY_ID = "currentCategoryId";
	public static final String MOVECAT_ID = "parentId";
	public static final String PARENTCURRENTCAT_ID = "parentCurrentCategoryId";
	
	public void perform(Session session) throws Exception {

		Integer categoryId = Integer.valueOf(
				(String) this.getParameter(CATEGORY_ID));
		
		String[] strParentId = new String [0] ;
		Integer parentId = null;
	
		try {
			// `parentId` may arrive as a String array or as a single String; the failed cast falls
			// back to parsing the single value.
			strParentId = (String[]) this.getParameter(MOVECAT_ID);
			parentId = Integer.valueOf(strParentId[0]);
		}
		catch (java.lang.ClassCastException e) {
			parentId = Integer.parseInt((String) this.getParameter(MOVECAT_ID));
		}
		
		Integer parentCurrentCatId = Integer.valueOf(
				(String) this.getParameter(PARENTCURRENTCAT_ID));
		

		Category categoryFrom = (Category) session.get(Category.class, categoryId);
		// The ancestry walk climbs `getParent` from the target. For example, moving 5 under 9,
		// whose parents are 7 and then 5, reaches 5 and fails.
		Category categoryTo = (Category) session.get(Category.class, parentId);
		Category categoryParentFrom = (Category) session.get(Category.class, parentCurrentCatId);
			
		// a category can't go under itself or one of its own subcategories
		for (Category c = categoryTo; c != null; c = c.getParent())
			if (c.equals(categoryFrom)) {
				super.setError("Impossibile spostare una categoria sotto se stessa o una sua sottocategoria");
				throw new Exception("Spostamento non valido");
			}
		
		// The old parent comes from the request parameter, not from `categoryFrom.getParent()`.
		categoryParentFrom.removeChild(categoryFrom);		
		categoryTo.addChild (categoryFrom);				

		session.save(categoryFrom);
		session.save(categoryTo);
		session.save(categoryParentFrom);
	
	}
}
