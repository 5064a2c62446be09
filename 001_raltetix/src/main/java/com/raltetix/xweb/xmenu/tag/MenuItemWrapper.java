/*
 * Wraps a MenuItem with the viewing user, an expand id, an admin flag and a locale. The wrapper
 * uses these to decide what is shown and how it links. Child and lookup results are new wrappers
 * that copy this context, so setters on one wrapper change only it and the wrappers it creates
 * later. Titles and descriptions are looked up in the item's i18n bundle for the locale. Link URLs
 * carry a property that sets the menu tag's expand id to this item.
 */
package com.raltetix.xweb.xmenu.tag;

import com.raltetix.utils.StringUtils;
import com.raltetix.utils.UrlHelper;
import com.raltetix.webcomp.AbstractUIComponentTag;
import com.raltetix.webcomp.utils.HttpUtils;
import com.raltetix.xweb.i18n.DynamicResourceBundle;
import com.raltetix.xweb.i18n.I18nSystem;
import com.raltetix.xweb.i18n.ResourceBundleWrapper;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.xmenu.entities.BoxletLinkMenuItem;
import com.raltetix.xweb.xmenu.entities.CategoryLinkMenuItem;
import com.raltetix.xweb.xmenu.entities.MenuItem;
import com.raltetix.xweb.xmenu.entities.SimpleMenuItem;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class MenuItemWrapper implements Serializable {

	private static final long serialVersionUID = 2920364385847516356L;

	public static final String DEFAULT_URL = "#";
	
	private MenuItem menuItem_;
	
	private User user_;
	
	private String expandId_;
	

	private boolean adminflag_;
	
	private Locale locale_;
	
	public MenuItemWrapper(User user, String expandId, boolean admin, Locale locale) {
		user_ = user;
		expandId_ = expandId;
		adminflag_ = admin;
		locale_ = locale;
	}
		
	public MenuItemWrapper(MenuItem menuItem, User user, String expandId, boolean admin, Locale locale){
		this(user, expandId, admin, locale);
		menuItem_ = menuItem;
		user_ = user;
		expandId_ = expandId;
		adminflag_ = admin;
	}
	
	public void setRoot(MenuItem menuItem){
		menuItem_ = menuItem;
	}
	
	public MenuItem getRoot(){
		return menuItem_;
	}

	/**
	 * A new list of new wrappers is built on each call. Null entries are skipped, and a non-admin
	 * sees only items that report themselves visible to the user.
	 */
	public List getChildren() {
		List children = new ArrayList();
		List tmp = menuItem_.getChildren();
		for (int i=0; i<tmp.size(); i++){
			MenuItem next = (MenuItem)tmp.get(i);
			if (next == null)
				System.out.println (this);
			else if (adminflag_ || next.isItemVisible(user_))
				children.add (new MenuItemWrapper (next, user_, expandId_, adminflag_, locale_));
		}
		return children;
	}

	public boolean getEnabled() {
		return menuItem_.isEnabled();
	}

	public String getExpandId() {
		return expandId_;
	}

	public void setExpandId(String expandId) {
		expandId_ = expandId;
	}

	public Set getGroups() {
		return menuItem_.getPermissions();
	}

	public String getIcon1() {
		return menuItem_.getIcon1();
	}

	public String getIcon2() {
		return menuItem_.getIcon2();
	}

	public String getId() {
		return menuItem_.getId();
	}

	public String getLanguageId() {
		return menuItem_.getLanguageId();
	}

	public boolean getMarked() {
		return menuItem_.isMarked();
	}

	public MenuItem getParent() {
		return menuItem_.getParent();
	}

	public Set getPermissions() {
		return menuItem_.getPermissions();
	}

	public int getPosition() {
		return menuItem_.getPosition();
	}

	public String getTitle() {
		ResourceBundle bundle = I18nSystem.getInstance().getBundle(menuItem_.getI18nBundleName(), locale_);
		// The cast requires the bundle to be a DynamicResourceBundle; any other type throws
		// ClassCastException.
		if (adminflag_)
			bundle = new ResourceBundleWrapper((DynamicResourceBundle)bundle, false);
		// The item's title serves as the key into the bundle.
		return bundle.getString(menuItem_.getTitle());
	}

	public String getDescription() {
		ResourceBundle bundle = I18nSystem.getInstance().getBundle(menuItem_.getI18nBundleName(), locale_);
		if (adminflag_)
			bundle = new ResourceBundleWrapper((DynamicResourceBundle)bundle, false);
		return bundle.getString(menuItem_.getDescription());
	}

	public String getUrl() {
		return menuItem_.getUrl();
	}
	
	/**
	 * With an empty URL and visible children, the first visible child's link is returned,
	 * recursively. Boxlet and category items get their name or id appended as a query parameter.
	 * External simple links are returned unchanged. All other links become a URL that sets
	 * "<tagId>.expandId" to this item's id, with "#" as the fallback base URL.
	 */
	public String getWcompUrl(String tagId, HttpServletRequest request, AbstractUIComponentTag submittingComponent) throws UnsupportedEncodingException {
		String url = getUrl();
		// without an url of its own, link to the url of the first child
		if (StringUtils.isEmpty(url) && getChildren().size()>0) {
			MenuItemWrapper firstChild = (MenuItemWrapper) getChildren().get(0);
			return firstChild.getWcompUrl(tagId, request, submittingComponent);
		} else {
			if (menuItem_ instanceof BoxletLinkMenuItem) {
				UrlHelper uh = new UrlHelper(url);
				uh.appendParam("boxlet", ((BoxletLinkMenuItem)menuItem_).getBoxlet().getName());
				url = uh.getUrl();
			} else if (menuItem_ instanceof CategoryLinkMenuItem) {
				UrlHelper uh = new UrlHelper(url);
				uh.appendParam("category", ((CategoryLinkMenuItem)menuItem_).getCategory().getId());
				url = uh.getUrl();
			} else if (menuItem_ instanceof SimpleMenuItem && ((SimpleMenuItem)menuItem_).isExternalLink()){
				return getUrl();
			}
			Map properties = Collections.singletonMap(tagId + ".expandId", menuItem_.getId());
			return HttpUtils.generateSetPropertyURL(properties, StringUtils.null2empty(url, DEFAULT_URL), request, submittingComponent);
		}
	}
	
	public boolean isExpanded() {
		// True when the expand id equals this id or continues below it. For example, id "/1"
		// matches "/1" and "/1/2", but not "/10".
		return expandId_.matches(menuItem_.getId() + "(/.*)*");
	}
	
	public boolean isItemEnabled() {
		return menuItem_.isEnabled();
	}
	
	public boolean isItemMarked() {
		return menuItem_.isMarked();
	}
	
	public boolean isRoot () {
		return menuItem_.isRoot();
	}

	public User getUser() {
		return user_;
	}

	public MenuItemWrapper getItem(String menuId) {
		if (menuId == null)
			return null;
		MenuItem temp = menuItem_.getItem(menuId);
		// Visibility is checked only for the found item itself, and the admin flag bypasses the
		// check.
		if (temp != null && (adminflag_ || temp.isItemVisible(user_)))
			return new MenuItemWrapper (temp, user_, expandId_, adminflag_, locale_);
		return null;
	}
	
	public void setUser(User user) {
		user_ = user;
	}
	
	public void setExpandedItemWithUrl(String url) {
		if (url == null)
			return;
		setExpandedItemWithUrl(url, menuItem_);
	}
	
	/**
	 * The search is depth-first and the first exact URL match wins. Children hidden from the user
	 * are not searched, even with the admin flag, though the starting item is checked without a
	 * visibility test.
	 */
	private boolean setExpandedItemWithUrl(String url, MenuItem item) {
		if (url.equals(item.getUrl())) {
			setExpandId(item.getId());
			return true;
		}
		Iterator children = item.getChildren().iterator();
		while (children.hasNext()) {
			MenuItem child = (MenuItem)children.next(); 
			if (child.isItemVisible(user_) && setExpandedItemWithUrl (url, child))
				return true;
		}
		return false;
	}
	
	public boolean isTarget () {
		// Only simple menu items can ask for a new window; every other kind returns false.
		if (menuItem_ instanceof SimpleMenuItem)
			return ((SimpleMenuItem) menuItem_).isTargetLink();
		return false;
	}

	public void setAdminFlag (boolean b) {
		adminflag_ = b;
	}
	
	protected boolean isAdminFlag() {
		return adminflag_;
	}
	
	public Locale getLocale (){
		return locale_;
	}

	public void setLocale (Locale locale){
		locale_ = locale;
	}

}
