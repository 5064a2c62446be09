/*
 * Removes each group named in the group_id request values from the MENU_ITEM_ID item via
 * dismissGroupXMenu. It then records a success status, or sets an error status before rethrowing
 * any exception.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.xmenu.entities.HibernateXMenuDAO;

import org.hibernate.Session;

public class DismissXMenuGroupAction extends TreeChangeAction {

	private static final String GROUP_ID = "group_id";
	private static final String MENU_ITEM_ID = "MENU_ITEM_ID";

	public DismissXMenuGroupAction() {
		super();
	}

	@Override
	public void perform(Session session) throws Exception {
		
		try{
			String groupCheck[] = getRequest().getParameterValues (GROUP_ID);
			if (null != groupCheck){
				
				String menuItem = getRequest().getParameter(MENU_ITEM_ID);
			
				HibernateXMenuDAO hxmDAO = new HibernateXMenuDAO(session);
				
				for (int i = 0; i < groupCheck.length; i++) {
					hxmDAO.dismissGroupXMenu(groupCheck[i], menuItem);
					// Each group id is passed to setItemId, once per group, rather than the menu
					// item id.
					this.setItemId(groupCheck[i]);
				}
			}
			setSuccessMessage("Gruppo rimosso con successo");
		}catch(Exception exc){
			logger_.error("Errore durante la rimozione di un gruppo dal menu item", exc);
			setErrorMessage("Per un problema tecnico è stato impossibile rimuovere un gruppo dal menu item");
			throw exc;
		}
	}
}
