/*
 * Sets the enabled and marked flags on every menu item checked in the request and saves each one,
 * recording the item's tree icon and flag values after each change.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;
import com.raltetix.xweb.xmenu.entities.MenuItemUtils;

import org.hibernate.Session;

public class UpdateXNodeFlags extends TreeChangeAction {

	public static String MENUITEM_CHECKED = "menuitemchecked";
	
	public UpdateXNodeFlags() {
		super();
	}

	public void perform(Session session) throws Exception {

        String[] checks = this.getRequest().getParameterValues(MENUITEM_CHECKED);
        String enabledStr = this.getRequest().getParameter("enabled");
        String markedStr = this.getRequest().getParameter("marked");
		// Because of the null check in the loop condition, a missing selection does nothing, yet
		// the success message is still set.
		for(int i = 0; checks != null && i < checks.length; i++) {
			HibernateMappedMenuItem item = (HibernateMappedMenuItem)session.get(HibernateMappedMenuItem.class, checks[i]);
			// If the parameter is absent, the flag is left unchanged; any value other than "T",
			// such as "F", sets it false.
			if(enabledStr!=null)
				item.setEnabled(enabledStr.equals("T"));
			if(markedStr!=null)
				item.setMarked(markedStr.equals("T"));
			
			session.update(item);
			// Each pass overwrites these values, so after the loop they describe the last item
			// processed.
			setItemId(item.getId());
			setItemIcon(MenuItemUtils.getTreeIcon(item));
			setItemEnabled(enabledStr);
			setItemMarked(markedStr);
		}
		setSuccessMessage("Item status changed.");
	}
}
