/*
 * Changes the enabled and marked flags of each checked menu item, then reports each item's id, its
 * tree icon and the raw flag values. The enabled flag cascades to descendants through
 * recursiveSetEnabled, while marked changes only the selected item.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;
import com.raltetix.xweb.xmenu.entities.MenuItemUtils;

import java.util.Iterator;

import org.hibernate.Session;

public class UpdateXMenuFlagsAction extends TreeChangeAction {
	
	public static String MENUITEM_CHECKED = "menuitemchecked";

	public UpdateXMenuFlagsAction() {
		super();
	}
	
	@Override
	public void perform(Session session) throws Exception {
		
		String itemCheck[] = getRequest().getParameterValues (MENUITEM_CHECKED);

		String enabledStr = getRequest().getParameter ("enabled");

		String markedStr = getRequest().getParameter ("marked");

		for (int i = 0; itemCheck != null && i < itemCheck.length; i++) {
			HibernateMappedMenuItem item = (HibernateMappedMenuItem) session.get(HibernateMappedMenuItem.class, itemCheck[i]);
			
			// "T" sets true, any other non-null value sets false, and a missing parameter leaves
			// that flag untouched.
			if (enabledStr != null) {
				recursiveSetEnabled(item, enabledStr.equals("T"));
			}
			if (markedStr != null) {
				item.setMarked(markedStr.equals("T"));
			}
			
			session.update(item);
			
			this.setItemId(item.getId());
			this.setItemIcon(MenuItemUtils.getTreeIcon(item));
			this.setItemEnabled(enabledStr);
	        this.setItemMarked(markedStr);
		}

		this.setSuccessMessage("Item status changed.");
	}
	
	/**
	 * Depth-first: each item is set before its children, and child entries that are not
	 * HibernateMappedMenuItem are skipped.
	 */
	public void recursiveSetEnabled(HibernateMappedMenuItem item, boolean enabled) {
		item.setEnabled(enabled);
		Iterator<?> i = item.getChildren().iterator();
		while (i.hasNext()) {
			Object child = i.next();
			if (child instanceof HibernateMappedMenuItem) this.recursiveSetEnabled((HibernateMappedMenuItem)child, enabled);
		}
	}
}
