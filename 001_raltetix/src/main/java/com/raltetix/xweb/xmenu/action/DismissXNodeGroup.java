/*
 * Revokes permission on the menu item named by MENU_ITEM_ID for each group in the group_id request
 * values, then saves the item. It follows the same steps as the association action, calling
 * removePermission in place of addPermission. Errors set a message, are logged and are rethrown.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;

import java.util.Vector;

import org.hibernate.Session;

public class DismissXNodeGroup extends TreeChangeAction{
	
	private static final String GROUP_ID = "group_id";
	private static final String MENU_ITEM_ID = "MENU_ITEM_ID";	

	@Override
	public void perform(Session session) throws Exception {


		try {
	        String[] checks = this.getRequest().getParameterValues(GROUP_ID);
	        // Without group_id values, no item is touched, but the success message is still
	        // reported.
	        if(checks != null) {
		        String menuItemId = this.getRequest().getParameter(MENU_ITEM_ID);
				HibernateMappedMenuItem item = (HibernateMappedMenuItem)session.get(HibernateMappedMenuItem.class, menuItemId);			        
	        	
				Vector groups = new Vector();
		        for(int i = 0; i < checks.length; i++) {
		        	groups.add(checks[i]);
		        	Group group = (Group)session.get(Group.class, checks[i]);
		        	item.removePermission(group);
		        	this.setItemId(group.getId());
		        }	
		        session.update(item);
	        }
	        this.setSuccessMessage("Gruppo rimosso con successo");			
		}			
		catch(Exception exc) {
			logger_.error("Errore durante la rimozione di un gruppo dal menu item", exc);
			setErrorMessage("Per un problema tecnico è stato impossibile rimuovere un gruppo dal menu item");
			throw exc;
		}		
	}
}
