/*
 * Overwrites the title, URL and both icons of the menu item named by MENU_ITEM_ID with the request
 * values, then saves it. It reports the item's id, title and parent id back for the tree. A
 * missing id or an unknown item only sets an error message, without throwing.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;

import org.hibernate.Session;

public class UpdateXNode extends TreeChangeAction {

	private static final String MENU_ITEM_ID = "MENU_ITEM_ID";
	private static final String MENU_ITEM_TITLE = "MENU_ITEM_TITLE";
	private static final String URL = "URL";
	private static final String ICON1 = "ICON1";
	private static final String ICON2 = "ICON2";	

	@Override
	public void perform(Session session) throws Exception {
		
		String menuItemId = getRequest().getParameter(MENU_ITEM_ID);
		String title = getRequest().getParameter(MENU_ITEM_TITLE);
		String url = getRequest().getParameter(URL);	
		String icon1 = getRequest().getParameter(ICON1);
		String icon2 = getRequest().getParameter(ICON2);	
	
		if(menuItemId!=null && !menuItemId.equals("")) {						

			HibernateMappedMenuItem menuItem = (HibernateMappedMenuItem)session.get(HibernateMappedMenuItem.class, menuItemId);		
			if(menuItem == null) {
				this.setErrorMessage("Menu id non presente");
				return;
			}
			// Parameters absent from the request arrive as null and are written as null, so each
			// field is replaced rather than merged.
			menuItem.setTitle(title);		
			menuItem.setUrl(url);
			menuItem.setIcon1(icon1);
			menuItem.setIcon2(icon2);
			session.update(menuItem);
			this.setSuccessMessage("Menu aggiornato con successo.");
			this.setItemId(menuItem.getId());
			this.setItemText(menuItem.getTitle());
			this.setParentId(menuItem.getParent().getId());
			
		}
		else
			this.setErrorMessage("Menu id non presente");	
	}
}
