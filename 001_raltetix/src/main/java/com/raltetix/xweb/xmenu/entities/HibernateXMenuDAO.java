/*
 * Carries out edits on the stored menu tree through a Hibernate session supplied by the caller. It
 * inserts the three kinds of item, deletes, clones, moves and reorders items, grants or revokes
 * group access, and sets flags. Each public method first loads its items from the session and then
 * changes the in-memory tree through SimpleMenuItem.addChild and removeChild. New items are
 * persisted through the cascading children mapping rather than by explicit save calls. Ids are
 * absolute paths, so moving or cloning an item also renames it. The class opens no transaction,
 * and only changeParent flushes.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.xmenu.exception.InvalidMenuItemException;

import java.util.HashSet;
import java.util.List;

import org.hibernate.Session;

public class HibernateXMenuDAO implements MenuItemDAO {

    /**
     * Every load, query and delete in this DAO goes through this session.
     */
    private Session session_;

    public HibernateXMenuDAO(Session session){
        session_ = session;
    }
    /**
     * Adds the group to the item's permission set and schedules an update. A null groupId returns
     * false without touching the session; otherwise both ids must name stored rows.
     */
    public boolean associateGroupXMenu(String groupId, String menuItemId) {
        if (groupId != null){
            HibernateMappedMenuItem item = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, menuItemId);
            Group group = (Group)session_.get(Group.class, groupId);
            item.addPermission(group);
            session_.update(item);
            return true;
        }
        return false;
    }

    /**
     * Mirror of associateGroupXMenu: it removes the group from the item's permissions and follows
     * the same null-groupId rule.
     */
    public boolean dismissGroupXMenu(String groupId, String menuItemId) {
        if (groupId != null){
            HibernateMappedMenuItem item = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, menuItemId);
            Group group = (Group)session_.get(Group.class, groupId);
            item.removePermission(group);
            session_.update(item);
            return true;
        }
        return false;

    }

    /**
     * Copies an existing item, and through clone its subtree, under a new sibling id. Returns null
     * when the source is missing or the sibling id is already taken.
     */
    public MenuItem cloneXMenu(String newMenuItemId, String menuItemId) throws InvalidMenuItemException, CloneNotSupportedException {
        HibernateMappedMenuItem item = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, menuItemId);
        if (item == null){
            return null;
        }
        // The new name is validated and prefixed with the source's parent id, so cloning "/a/b" as
        // "c" targets "/a/c". A name with a slash or inner space throws InvalidMenuItemException
        // here.
        newMenuItemId = MenuItemUtils.buildId(item.getParent().getId(), newMenuItemId);

        HibernateMappedMenuItem itemCloned = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, newMenuItemId);

        if ( itemCloned == null ){
            // SimpleMenuItem.clone keeps the source id, so rename gives the copy its new id before
            // it is attached.
            itemCloned = (HibernateMappedMenuItem)item.clone();

            itemCloned.rename(newMenuItemId);
            itemCloned.setTitle(item.getTitle());
            ((SimpleMenuItem)item.getParent()).addChild(itemCloned);
            return itemCloned;
        } else {
            return null;
        }

    }

    /**
     * Detaches the item from its parent's list before deleting it, so the parent's collection no
     * longer refers to the removed row; descendants go with it through the cascading mapping.
     * Returns false when no item has that id.
     */
    public boolean deleteXMenu(String menuItemId) {
        HibernateMappedMenuItem item = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, menuItemId);
		if ( item != null ){
			SimpleMenuItem parent = (SimpleMenuItem)item.getParent();
			if (parent != null){
				parent.removeChild(item);
			}
			session_.delete(item);
			return true;
		} else {
			return false;
		}
    }

    public boolean insertSimpleXMenu(SimpleMenuItem menuItem, String parentId) throws InvalidMenuItemException{
        // load returns a proxy without a lookup, so a missing parent only shows up when the proxy
        // is first used.
        SimpleMenuItem parentItem = (SimpleMenuItem)session_.load(SimpleMenuItem.class, parentId);

        // Duplicate check on the full id the new item already carries; any match returns false
        // before the tree is touched.
        long checkId = ((Number)session_.createQuery("select count(item.id) from HibernateMappedMenuItem item where item.id=?")
                                .setString(0, menuItem.getId()).uniqueResult()).longValue();

        if(checkId > 0){
            return false;
        }

        // No save call is needed, because the parent's children collection cascades all
        // operations. The child then receives every group of its parent.
        parentItem.addChild(menuItem);
        menuItem.addPermissions(parentItem.getPermissions(), false);
        return true;
    }

    public boolean insertBoxletLinkXMenu(BoxletLinkMenuItem menuItem, String parentId, String boxletName) throws InvalidMenuItemException {
        // Boxlets are keyed by name plus the fixed container type "BOXLET"; an unknown boxlet
        // returns false before the parent is loaded.
        ContainerKey id = new ContainerKey(boxletName, "BOXLET");
        Boxlet boxlet = (Boxlet)session_.get(Boxlet.class, id);

        if(boxlet == null){
            return false;
        }

		SimpleMenuItem parentItem = (SimpleMenuItem)session_.load(SimpleMenuItem.class, parentId);

		long checkId = ((Number)session_.createQuery("select count(item.id) from HibernateMappedMenuItem item where item.id=?")
								.setString(0, menuItem.getId()).uniqueResult()).longValue();
		if(checkId > 0){
			return false;
		}

		parentItem.addChild(menuItem);
		menuItem.addPermissions(parentItem.getPermissions(), false);
		// Same steps as insertSimpleXMenu, with the boxlet linked last.
		menuItem.setBoxlet(boxlet);
		return true;

    }

    public boolean insertCategoryLinkXMenu(CategoryLinkMenuItem menuItem, String parentId, Integer categoryId) throws InvalidMenuItemException {
        // An unknown category returns false before the parent is loaded.
        Category category = (Category)session_.get(Category.class, categoryId);
        if (category == null){
            return false;
        }

		SimpleMenuItem parentItem = (SimpleMenuItem)session_.load(SimpleMenuItem.class, parentId);

		long checkId = ((Number)session_.createQuery("select count(item.id) from HibernateMappedMenuItem item where item.id=?")
								.setString(0, menuItem.getId()).uniqueResult()).longValue();
		if(checkId > 0){
			return false;
		}

		parentItem.addChild(menuItem);
		menuItem.addPermissions(parentItem.getPermissions(), false);
		menuItem.setCategory(category);
		return true;
    }

    /**
     * Moves an item under newParentId and places it before menuItemBeforeId, or last when that id
     * is null or the text "null". Returns false for an unknown item, or when the target is missing
     * or not a SimpleMenuItem.
     */
    public boolean moveXMenu(String menuItemId, String newParentId, String menuItemBeforeId) throws InvalidMenuItemException{
        HibernateMappedMenuItem menuItem = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, menuItemId);
		if (menuItem == null){
			return false;
		}
		SimpleMenuItem currentParent = (SimpleMenuItem)menuItem.getParent();
		HibernateMappedMenuItem newParent = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, newParentId);

		if(newParent instanceof SimpleMenuItem){
			SimpleMenuItem newParentItem = (SimpleMenuItem)newParent;

			// Reparenting, which renames the item, runs only for a different parent; a same-parent
			// call just reorders.
			if(!currentParent.equals(newParent)){
				changeParent(menuItem, newParentItem);
			}

			HibernateMappedMenuItem itemBefore = null;
			if ( menuItemBeforeId != null && !menuItemBeforeId.equals("null") ){
				itemBefore = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, menuItemBeforeId);
			}

			changePosition(menuItem, itemBefore);

			return true;
		} else {
			return false;
		}
    }

    /**
     * Reattaches the item under newParent with a free id built from its last path segment: "/a/b"
     * moved under "/c" becomes "/c/b", and under the root it becomes "/b".
     */
    private void changeParent(HibernateMappedMenuItem item, SimpleMenuItem newParent) throws InvalidMenuItemException {
		int index = item.getId().lastIndexOf("/");
		String partialItemId = item.getId().substring(index);

		SimpleMenuItem currentParent = (SimpleMenuItem)item.getParent();
		currentParent.removeChild(item);

		// The id is the key, so the row is deleted and the item comes back under its new id; its
		// permission set becomes a fresh HashSet with the same groups.
		session_.delete(item);
		item.setPermissions(new HashSet(item.getPermissions()));

		if ( !newParent.getId().equals(MenuItem.ROOT_ITEM_ID) ){
			partialItemId = newParent.getId() + partialItemId;
		}

		// counter starts at 1 so the loop runs at least once. Each clash appends the count: if
		// "/c/b" exists it tries "/c/b1", then "/c/b11", until no row matches.
		long counter=1;
		while(counter > 0){
			counter = ((Number)session_.createQuery("select count(item.id) from HibernateMappedMenuItem item where item.id=?")
									.setString(0, partialItemId).uniqueResult()).longValue();
			if ( counter > 0 ){
				partialItemId = partialItemId + counter;
			}
		}

		item.rename(partialItemId);
		newParent.addChild(item);
		session_.flush();
    }

    /**
     * Reorders within the item's current parent, which after changeParent is the new one. Without
     * itemBefore the item goes last; otherwise it is inserted at index itemBefore.getPosition() -
     * 1 of the list it was just removed from.
     */
    private void changePosition(HibernateMappedMenuItem item, HibernateMappedMenuItem itemBefore){
		HibernateMappedMenuItem parent = item.getParent();

		List children = parent.getChildren();
		children.remove(item);

		if (itemBefore != null){
			children.add(itemBefore.getPosition() - 1, item);
		} else {
			children.add(item);
		}

		session_.update(parent);
    }

    /**
     * Sets both flags and schedules an update; menuItemId must name a stored item.
     */
    public void updateXMenuFlags(String menuItemId, boolean enabled, boolean marked) {
        HibernateMappedMenuItem menuItem = (HibernateMappedMenuItem)session_.get(HibernateMappedMenuItem.class, menuItemId);
		menuItem.setEnabled(enabled);
		menuItem.setMarked(marked);
		session_.update(menuItem);
    }
}
