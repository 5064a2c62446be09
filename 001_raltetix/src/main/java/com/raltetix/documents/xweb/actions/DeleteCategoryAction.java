/*
 * Deletes a category unless a menu item links to it. perform looks up CategoryLinkMenuItem rows by
 * category id. If any exist, it sets the categoryLinkedToMenu error and throws. Otherwise it
 * detaches the category from its parent, deletes it and passes the parent's id on to the next URL.
 * Every failure, the menu-link case included, is logged and added to the error URL before being
 * rethrown.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.xmenu.entities.CategoryLinkMenuItem;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Action to delete Category
 * 
 *  
 */
public class DeleteCategoryAction extends HibernateAction {

	@Override
	public void perform(Session s) throws Exception {
		try {
    		Integer categoryId = Integer.valueOf((String)getParameter("categoryId"));
			Category category = (Category) s.get(Category.class, categoryId);
			Criteria crit = s.createCriteria(CategoryLinkMenuItem.class);
			crit.add(Restrictions.eq("category.id", categoryId));
			List menuList = crit.list();
			if (menuList.size() > 0) {
				this.setError("categoryLinkedToMenu");
				throw new DebugLevelException("La categoria "+category.getName()+" è legata ad un menu. Eliminare il menu prima di procedere con la cancellazione della categoria.");
			} else {
				// The category must have a parent, otherwise removeChild is called on null and the
				// catch block reports a technical error.
				Category parent = category.getParent();
				parent.removeChild(category);
				s.delete(category);
				appendParamToUrl("categoryId", String.valueOf(parent.getId()));
			}
		} catch (Exception exc) {
			logger_.error("Errore durante la cancellazione della categoria",
					exc);
			super.appendParamToErrorUrl("errMsg",
					"Per un problema tecnico è stato impossibile cancellare la categoria");
			throw exc;
		}
	}

}
