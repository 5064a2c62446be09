/*
 * Enables or disables category `categoryId` through `Category.enable`; the category is enabled
 * only when `OPERATION` is "enable". `RECURSIVE` equal to "tutte" passes `tree` as true. The
 * parent's id is then appended to the success URL.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.actions.HibernateAction;

import org.hibernate.Session;

public class SetCategoryStatusAction extends HibernateAction {
	
	public void perform(Session session) throws Exception {
			
		try {
		Integer categoryId = Integer.valueOf((String) this.getParameter("categoryId"));
		boolean enable = "enable".equals(this.getParameter("OPERATION")) ;
		String choose = (String) this.getParameter("RECURSIVE") ;
		
		boolean tree = "tutte".equals(choose) ;

		Category category = (Category) session.get(Category.class, categoryId);
		category.enable(session, enable, tree) ;
		
		// A category with no parent throws `NullPointerException` here, which goes to the catch
		// below. That catch logs the error, adds `errMsg` and rethrows.
		int parentId = category.getParent().getId() ;
		
		appendParamToUrl("categoryId", String.valueOf(parentId)) ;
		}
		catch (Exception exc) {
			logger_.error("Errore durante l'operazione di abilitazione della categoria", exc);
			super.appendParamToErrorUrl("errMsg", "Per un problema tecnico \u00e8 stato impossibile modificare lo stato della categoria");
			throw exc ;
		}
	}
}
