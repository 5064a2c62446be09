/*
 * Contract for editing the stored menu tree, implemented over a Hibernate session by
 * HibernateXMenuDAO. Boolean results report whether the change was made.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.xweb.xmenu.exception.InvalidMenuItemException;

public abstract interface MenuItemDAO {

    public boolean insertSimpleXMenu(SimpleMenuItem menuItem, String parentId) throws InvalidMenuItemException;

    public boolean insertBoxletLinkXMenu(BoxletLinkMenuItem menuItem,
            String parentId, String boxletName) throws InvalidMenuItemException;

    public boolean insertCategoryLinkXMenu(CategoryLinkMenuItem menuItem,
            String parentId, Integer categoryId) throws InvalidMenuItemException;

    public boolean deleteXMenu(String menuItemId);

    public boolean associateGroupXMenu(String groupId, String menuItemId);

    public boolean dismissGroupXMenu(String groupId, String menuItemId);

    /**
     * The new id comes first; it is a single segment, placed beside the source item under the same
     * parent.
     */
    public MenuItem cloneXMenu(String newMenuItemId, String menuItemId) throws InvalidMenuItemException, CloneNotSupportedException;

    /**
     * menuItemBeforeId names the sibling to insert before; null puts the item last.
     */
    public boolean moveXMenu(String menuItemId, String newParentId, String menuItemBeforeId) throws InvalidMenuItemException;

    public void updateXMenuFlags(String menuItemId, boolean enabled, boolean marked);

}
