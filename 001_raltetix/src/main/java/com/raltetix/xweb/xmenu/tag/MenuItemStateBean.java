/*
 * Component state that holds one root MenuItemWrapper and passes expand id, root item, user and
 * locale changes to it. The expanded path list and the expanded item are both derived from that
 * wrapper's expand id.
 */
package com.raltetix.xweb.xmenu.tag;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.xmenu.entities.MenuItem;

import java.util.Locale;

public class MenuItemStateBean extends AbstractComponentStateBean {
	private static final long serialVersionUID = -2737788875407054469L;
	
	private MenuItemWrapper root_;

	public MenuItemStateBean(User user, String expandId, boolean admin,
			Locale locale) {
		root_ = new MenuItemWrapper(user, expandId,  admin, locale);
	}
	
	public MenuItemStateBean(MenuItem root, User user, String expandId, boolean admin,
			Locale locale) {
		root_ = new MenuItemWrapper(root, user, expandId, admin, locale);
	}

	public MenuItemWrapper getRoot () {
		return root_;
	}
	
	public String getExpandId () {
		return root_.getExpandId();
	}
	
	/**
	 * For "/1/2/3", the split gives ["", "1", "2", "3"], which becomes ["/", "/1", "/1/2",
	 * "/1/2/3"]. For "/" alone, split drops the trailing empty strings, so the result is an empty
	 * array. A null expand id throws NullPointerException.
	 */
	public String [] getExpandedPaths() {
		// expandId_ for item, its parent, and then its parent etc
		// like /1/2/3 in 
		//    /
		//  /1
		// /1/2
		// etc.
		String [] pathArray=root_.getExpandId().split("/");
		// prefix the first element with /, it is empty for ids starting with /
		if (pathArray.length>0)
			pathArray[0]="/" + pathArray[0];
		StringBuffer sb=new StringBuffer();
		for (int i=1; i<pathArray.length; i++) {
			sb.append("/").append(pathArray[i]);
			pathArray[i]=sb.toString();
		}
		return pathArray;
	}
	
	public void setExpandId (String expandId) {
		root_.setExpandId (expandId);
	}
	
	public void setRoot (MenuItem item) {
		root_.setRoot (item);
	}
	
	// returns null if no/forbidden item
	public MenuItemWrapper getExpandedItem() {
		// Returns null when the expand id is null, no item has that id, or the item is hidden from
		// a non-admin user.
		return root_.getItem (root_.getExpandId());
	}

	public void setUser(User user) {
		root_.setUser (user);
	}

	public void setExpandedItemWithUrl(String url) {
		root_.setExpandedItemWithUrl(url);
	}
	
	public Locale getLocale (){
		return root_.getLocale();
	}

	public void setLocale (Locale locale){
		root_.setLocale(locale);
	}

}
