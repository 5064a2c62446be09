/*
 * Copies the menu item named by MENU_ITEM_ID under the same parent, giving the copy a new id built
 * from the parent's id and the NEW_MENU_ITEM value. It first checks that this id is not already
 * stored. The copy keeps the source's title and is attached with addChild; no explicit save call
 * is made here. An InvalidMenuItemException becomes a DebugLevelException carrying the same
 * message.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;
import com.raltetix.xweb.xmenu.entities.MenuItemUtils;
import com.raltetix.xweb.xmenu.entities.SimpleMenuItem;
import com.raltetix.xweb.xmenu.exception.InvalidMenuItemException;

import org.hibernate.Session;

public class CloneXNode extends TreeChangeAction {

	@Override
	public void perform(Session session) throws Exception {
		try {
			String menuItemId = getRequest().getParameter("MENU_ITEM_ID");
			String newMenuItemId = getRequest().getParameter("NEW_MENU_ITEM");			
			
			HibernateMappedMenuItem item = (HibernateMappedMenuItem)session.get(HibernateMappedMenuItem.class, menuItemId);	
			// The submitted value is combined with the parent's id by buildId, and the count query
			// below checks that combined id, not the raw parameter.
			newMenuItemId = MenuItemUtils.buildId(item.getParent().getId(), newMenuItemId);
			long counter = ((Number)session.createQuery("select count(item.id) from HibernateMappedMenuItem item where item.id=?").setString(0, newMenuItemId).uniqueResult()).longValue();		
			// Any stored row with the same id stops the clone before anything is copied, with both
			// an error message and an exception.
			if(counter!=0) {				
				setErrorMessage("Id già presente");
				throw new DebugLevelException("Attenzione, oggetto esistente nel database");
			}
			
			HibernateMappedMenuItem itemCloned = (HibernateMappedMenuItem)item.clone();		
			itemCloned.rename(newMenuItemId);
			itemCloned.setTitle(item.getTitle());
			((SimpleMenuItem)item.getParent()).addChild(itemCloned);
			
			setSuccessMessage("Menu copiato con successo");
			setItemId(itemCloned.getId());
			setParentId(itemCloned.getParent().getId());
		}
		catch(InvalidMenuItemException pe) {
			this.setErrorMessage(pe.getMessage());
			throw new DebugLevelException(pe.getMessage());
		}
	}
}
