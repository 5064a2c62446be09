/*
 * Moves a menu item under NEW_PARENT, positioned by MENU_ITEM_BEFORE, via
 * HibernateXMenuDAO.moveXMenu, and reports the item id with a success or error status.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.xmenu.entities.HibernateXMenuDAO;

import org.hibernate.Session;

public class MoveMenuItemAction extends TreeChangeAction {

	@Override
	public void perform(Session session) throws Exception {
		
		String menuId = getRequest().getParameter("MENU_ITEM_ID");
		String newParent = getRequest().getParameter("NEW_PARENT");
		String itemBefore = getRequest().getParameter("MENU_ITEM_BEFORE");
		
		HibernateXMenuDAO hxmDAO = new HibernateXMenuDAO(session);
		boolean done = hxmDAO.moveXMenu(menuId, newParent, itemBefore);
		
		if (done) {
			setItemId(menuId);
			setStatusSuccess();
		} else {
			setItemId(menuId);
			super.setError("Il nodo selezionato come padre non permette di avere sottomenu");
			throw new DebugLevelException();
		}
	}
}
