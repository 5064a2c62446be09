/*
 * Deletes each menu item whose id appears among the menuitemchecked request values. Each item is
 * detached from its parent and then removed through the Hibernate session. Ids with no stored item
 * are skipped. A HibernateException other than an already-deleted object sets an error message, is
 * logged and is rethrown.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;
import com.raltetix.xweb.xmenu.entities.SimpleMenuItem;

import org.hibernate.HibernateException;
import org.hibernate.ObjectDeletedException;
import org.hibernate.Session;

public class DeleteXNode extends TreeChangeAction{

	public static String MENUITEM_CHECKED = "menuitemchecked";	
		
	public DeleteXNode() {
		super();

	}

	public void perform(Session session) throws Exception {
		try {
	        String[] checks = this.getRequest().getParameterValues(MENUITEM_CHECKED);
	        this.deleteItems(checks, session);
			setSuccessMessage("Item cancellati.");			
		}			
		catch(Exception exc) {
			logger_.error("Errore durante la cancellazione del menu item", exc);
			setErrorMessage("Per un problema tecnico è stato impossibile cancellare il menu item");
			throw exc;
		}
	}
	
	
	
	/**
	 * Delete an array of MenuItem deleting them from the database
	 * @param items
	 */
	private void deleteItems(String[] items, Session session) {			
		// A null or empty selection returns without touching the session, so perform still reports
		// success.
		if(items==null || items.length == 0)
			return;
		
		try {
			HibernateMappedMenuItem item;
			for(int i = 0; i < items.length; i++) {
				item = (HibernateMappedMenuItem)session.get(HibernateMappedMenuItem.class,  items[i]);	
				if(item!=null) {
					this.setItemId(item.getId());
					// The item is removed from its parent's children before it is deleted, so the
					// parent's child collection no longer holds the deleted object.
					SimpleMenuItem parent = (SimpleMenuItem)item.getParent();		
					if(parent!=null) {
						parent.removeChild(item);
					}
					session.delete(item);
					logger_.debug(new StringBuilder().append("Item deleted: ").append(item).toString());
				}					
			}
		}
		catch(ObjectDeletedException ex) {
			logger_.debug("Item already deleted");
		}
		catch(HibernateException he) {
			logger_.error(new StringBuilder().append("Errore nella cancellazione dei menu items. Message: ").append(he.getMessage()).toString(), he);
			throw he;
		}
		
	}
}
