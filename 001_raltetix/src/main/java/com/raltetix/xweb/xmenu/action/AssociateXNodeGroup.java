/*
 * Grants each group listed in the request's group_id values permission on the menu item named by
 * MENU_ITEM_ID, then saves the item through the given Hibernate session. Any failure sets a
 * user-facing error message, is logged and is rethrown to the caller.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;

import org.hibernate.Session;

public class AssociateXNodeGroup extends TreeChangeAction{

	@Override
	public void perform(Session session) throws Exception {


		try {
	        String[] checks = this.getRequest().getParameterValues("group_id");
	        // When no group_id values are sent, nothing is loaded or changed, yet the success
	        // message below is still set.
	        if(checks != null) {
		        String itemId = this.getRequest().getParameter("MENU_ITEM_ID");
				HibernateMappedMenuItem item = (HibernateMappedMenuItem)session.get(HibernateMappedMenuItem.class, itemId);    
		        
		        for(int i = 0; i < checks.length; i++) {
		        	Group group = (Group)session.get(Group.class, checks[i]);
		        	item.addPermission(group);
		        	this.setItemId(group.getId());
		        }
		        
		        session.update(item);
	        }
	        this.setSuccessMessage("Gruppo associato con successo");			
		}			
		catch(Exception exc) {
			setErrorMessage("Per un problema tecnico è stato impossibile associare un gruppo al menu item");
			this.logger_.error("Errore durante l'associazione di un gruppo al menu item", exc);
			throw exc;
		}		
	}
}
