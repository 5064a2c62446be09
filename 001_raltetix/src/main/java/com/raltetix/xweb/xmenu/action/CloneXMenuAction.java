/*
 * Copies an existing menu item under a new id via HibernateXMenuDAO.cloneXMenu, then reports the
 * copy's id and its parent's id through the inherited status parameters.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;
import com.raltetix.xweb.xmenu.entities.HibernateXMenuDAO;
import com.raltetix.xweb.xmenu.exception.InvalidMenuItemException;

import org.hibernate.Session;

public class CloneXMenuAction extends TreeChangeAction {
	
	@Override
	public void perform(Session session) throws Exception {
		
		try{
			String menuItemId = getRequest().getParameter("MENU_ITEM_ID");
			String newMenuItemId = getRequest().getParameter("NEW_MENU_ITEM");
			
			HibernateXMenuDAO hxmDAO = new HibernateXMenuDAO(session);
			
			HibernateMappedMenuItem itemCloned = (HibernateMappedMenuItem) hxmDAO.cloneXMenu(newMenuItemId, menuItemId);
			
			// A null result is treated as the new id already existing; the error message is set
			// before the DebugLevelException is thrown.
			if (itemCloned == null) {
				this.setErrorMessage("Id già presente");
				throw new DebugLevelException("Attenzione, oggetto esistente nel database");
			}
			this.setSuccessMessage("Menu copiato con successo");
			this.setItemId(itemCloned.getId());
			this.setParentId(itemCloned.getParent().getId());
		} catch (InvalidMenuItemException pe) {
			this.setErrorMessage(pe.getMessage());
			throw new DebugLevelException(pe.getMessage());
		}
	}
}
