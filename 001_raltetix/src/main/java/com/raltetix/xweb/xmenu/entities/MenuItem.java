/*
 * Read-only view of one menu tree node, used by the DAO and the entities. Ids are absolute paths:
 * the root is "/" and a child's id is its parent's id followed by its own segment.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.xweb.users.User;

import java.util.List;
import java.util.Set;

public interface MenuItem {
	static final String ROOT_ITEM_ID = "/";
	/**
	 * MenuItemUtils.buildId checks this limit on the new segment only, not on the full path.
	 */
	static final int ID_MAX_LENGTH = 20;

    public String getId();

	public boolean isRoot();

	public int getPosition();

	public String getTitle();

	public String getDescription();

	public String getIcon1();

	public String getIcon2();

	public MenuItem getParent();

	public String getRelativeId();

	public String getUrl();

	public List getChildren();

	public boolean isEnabled();

	public boolean isMarked();

	public Set getPermissions();

	public String getLanguageId();

	public boolean getHasChildren();

	public MenuItem getItem(String menuId);

	public boolean isItemVisible(User user);

	public String getI18nBundleName();
}
