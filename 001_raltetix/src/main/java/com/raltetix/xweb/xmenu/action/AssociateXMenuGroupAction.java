/*
 * Links groups to one menu item from a tree-editing request: each group_id value is associated
 * with the MENU_ITEM_ID item through the DAO. A success status is then recorded, or an error
 * status is set before any exception is rethrown.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.xmenu.entities.HibernateXMenuDAO;

import org.hibernate.Session;

public class AssociateXMenuGroupAction extends TreeChangeAction {
	

	public AssociateXMenuGroupAction() {
		super();
	}

	@Override
	public void perform(Session session) throws Exception {
		
		try{
			String groupCheck[] = getRequest().getParameterValues ("group_id");
			// With no group_id values the loop is skipped, but the success message is still set.
			if (null != groupCheck){
				
				String menuItem = getRequest().getParameter("MENU_ITEM_ID");
			
				HibernateXMenuDAO hxmDAO = new HibernateXMenuDAO(session);
				
				for (int i = 0; i < groupCheck.length; i++) {
					hxmDAO.associateGroupXMenu(groupCheck[i], menuItem);
					this.setItemId(groupCheck[i]);
				}
			}
			setSuccessMessage("Gruppo associato con successo");
		}catch(Exception exc){
			setErrorMessage("Per un problema tecnico è stato impossibile associare un gruppo al menu item");
			logger_.error("Errore durante l'associazione di un gruppo al menu item", exc);
			throw exc;
		}
	}
}
