/*
 * Deletes each menu item whose id arrives in the menuitemchecked request values, making one DAO
 * call per id, and records a success or error status.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.xmenu.entities.HibernateXMenuDAO;

import org.hibernate.HibernateException;
import org.hibernate.ObjectDeletedException;
import org.hibernate.Session;

public class DeleteXMenuAction extends TreeChangeAction {
	
	public static String MENUITEM_CHECKED = "menuitemchecked";

	public DeleteXMenuAction() {
		super();
	}
	
	@Override
	public void perform(Session session) throws Exception {
		
		try{
			String itemCheck[] = getRequest().getParameterValues (MENUITEM_CHECKED);
			
			// A missing or empty selection returns at once without setting any status or message.
			if (null == itemCheck || itemCheck.length == 0){
				return;
			}
			
			try {
				for (int i = 0; i < itemCheck.length; i++) {
					HibernateXMenuDAO hxmDAO = new HibernateXMenuDAO(session);
					if (hxmDAO.deleteXMenu(itemCheck[i])){
						
						logger_.debug("Item deleted: " + itemCheck[i]);
					}	
					this.setItemId(itemCheck[i]);
				}
			} catch (ObjectDeletedException ex) {
				logger_.debug("Item already deleted");
			} catch (HibernateException he){ 
				logger_.error("Errore nella cancellazione dei menu items. Message: " + he.getMessage(), he);
				throw he;
			}
			
			setSuccessMessage("Item cancellati.");
		}catch(Exception exc){
			logger_.error("Errore durante la cancellazione del menu item", exc);
			setErrorMessage("Per un problema tecnico è stato impossibile cancellare il menu item");
			throw exc;
		}
	}
}
