/*
 * Shared behaviour built only on the MenuItem getters: the root test, the access check, lookup of
 * a descendant by path, identity by id, and the resource bundle name. Subclasses supply the data.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.modules.hibernateentities.Module;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.UsersHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

public abstract class MenuItemSupport implements MenuItem {

    public static final String MENU_BUNDLE_BASE_NAME = "menus";

    public MenuItemSupport(){
    }

    public boolean isRoot() {
		return getId().equals(ROOT_ITEM_ID);
    }

    /**
     * Users holding the MENU module see every item; others need an associated group that also
     * appears in this item's permissions. A null user sees nothing. A NamingException is printed
     * and the group check still runs.
     */
    public boolean isItemVisible(User user){
        if(user == null){
			return false;
		}

		//se l'utente possiede il permesso al modulo menu vede tutto
		try {
			Iterator userModules = UsersHelper.getModulesForUser(user, DataSourcesManager.getLocalInstance().getHibernateSession()).iterator();

			while(userModules.hasNext()){
				if(((Module)userModules.next()).getId().equals("MENU")){
					return true;
				}
			}

		} catch (NamingException e) {
			e.printStackTrace();
		}

		//se no, controlla se possiede un permesso sufficiente alla visualizzazione di questo menu
		Iterator groups = user.getAssociatedGroups().iterator();
		Set permissions = getPermissions();
		// Permissions hold Group objects while the user's groups are id strings, so the group ids
		// are collected first.
		Set groupIds = new HashSet(permissions.size());
		Iterator permIter = permissions.iterator();
		while(permIter.hasNext()){
			Group group = (Group)permIter.next();
			groupIds.add(group.getId());
		}

		while(groups.hasNext()){
			String groupId = (String)groups.next();
			if(groupIds.contains(groupId)){
				return true;
			}
		}

		return false;
	}

	/**
 	 * Raccoglie ricorsivamente l'item con id specificato. Devono essere presenti
	 * dei path assoluti.
	 */
	public MenuItem getItem(String menuId){
		// Example: from the root, "/a/b/c" skips "/ab" because it lacks the "/ab/" prefix,
		// descends into "/a", and there finds "/a/b", which returns "/a/b/c" as a direct child.
		// Returns null when no branch matches.
		if(getId().equals(menuId)){
			return this;
		} else {

			List children = getChildren();

			for(int i=0; i< children.size(); i++){

				MenuItem child =(MenuItem)children.get(i);

				if(child.getId().equals(menuId)){
					return child;
				}

				if(menuId.startsWith(child.getId() + "/")){
					return child.getItem(menuId);
				}
			}

			return null;
		}
	}

    /**
     * Equality and hash use only the id, so instances with the same path match in sets and in list
     * removal.
     */
    public int hashCode() {
        return getId().hashCode();
    }

    public boolean equals(Object obj) {
        if (obj instanceof MenuItem) {
            MenuItem other = (MenuItem)obj;
            return this.getId().equals(other.getId());
        }
        return super.equals(obj);
    }

    public boolean getHasChildren() {
        return !getChildren().isEmpty();
    }

    public String getI18nBundleName() {
        return MENU_BUNDLE_BASE_NAME;
    }
}
