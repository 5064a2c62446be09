/*
 * Creates a new menu item under an existing parent from form parameters. It validates the id and
 * title, builds the full id from the parent's id, creates the class matching MENU_TYPE, fills in
 * its fields and passes it to that type's DAO insert method. The item's permissions are replaced
 * by the comma-separated ASSOC_GROUPS list only after a successful insert. Validation failures set
 * an error message and return without throwing.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.xmenu.entities.BoxletLinkMenuItem;
import com.raltetix.xweb.xmenu.entities.CategoryLinkMenuItem;
import com.raltetix.xweb.xmenu.entities.HibernateXMenuDAO;
import com.raltetix.xweb.xmenu.entities.MenuItemUtils;
import com.raltetix.xweb.xmenu.entities.SimpleMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.hibernate.Session;
import org.hibernate.exception.GenericJDBCException;

public class InsertXMenuAction extends TreeChangeAction {
	
	private static final String ICON2 = "ICON2";
	private static final String ICON1 = "ICON1";
	private static final String LANGUAGE_ID = "LANGUAGE_ID";
	private static final String ENABLED = "ENABLED";
	private static final String MARKED = "MARKED";
	private static final String URL = "URL";
	private static final String PARENT = "PARENT";
	private static final String MENU_ITEM_TITLE = "MENU_ITEM_TITLE";
	private static final String MENU_ITEM_ID = "MENU_ITEM_ID";
	private static final String MENU_TYPE = "MENU_TYPE";
	private static final String EXTERNAL_LINK = "EXTERNAL_LINK";
	private static final String TARGET_LINK = "TARGET_LINK";
	private static final String BOXLET_NAME = "BOXLET_NAME";
	private static final String CATEGORY_ID = "CATEGORY_ID";
	private static final String ASSOC_GROUPS = "ASSOC_GROUPS";
	
	public InsertXMenuAction() {
		super();
	}

	@Override
	public void perform(Session session) throws Exception {
		
		try {
			String menuItemId = getRequest().getParameter(MENU_ITEM_ID);
			
			String menuItemTitle = getRequest().getParameter(MENU_ITEM_TITLE);
			String parentId = getRequest().getParameter(PARENT);
			String url = getRequest().getParameter(URL);
			// These flags default to true: only the exact value "F" turns them off, so a missing
			// parameter (null) gives true.
			boolean marked = !"F".equals(getRequest().getParameter(MARKED));
			boolean enabled = !"F".equals(getRequest().getParameter(ENABLED));
			String languageId = getRequest().getParameter(LANGUAGE_ID);
			String icon1 = getRequest().getParameter(ICON1);
			String icon2 = getRequest().getParameter(ICON2);
			
			String menuType = getRequest().getParameter(MENU_TYPE);
			// Boolean.parseBoolean yields true only for "true" in any case; null or any other text
			// gives false.
			boolean externalLink = Boolean.parseBoolean(getRequest().getParameter(EXTERNAL_LINK));
			boolean targetLink = Boolean.parseBoolean(getRequest().getParameter(TARGET_LINK));
			String boxletName = getRequest().getParameter(BOXLET_NAME);
			String categoryId = getRequest().getParameter(CATEGORY_ID);
			String groups = getRequest().getParameter(ASSOC_GROUPS);
			
			if (menuItemId == null || menuItemId.equals("")) {
				setErrorMessage("Inserire l'id del menu");
				return;
			}
			if (menuItemTitle == null || menuItemTitle.equals("")) {
				setErrorMessage("Inserire il titolo del menu");
				return;
			}
			
			// The parent is fetched with session.load, so it is expected to exist. Its id is
			// combined with the requested id by MenuItemUtils.buildId to form the stored id.
			SimpleMenuItem parentItem = (SimpleMenuItem) session.load(SimpleMenuItem.class, parentId);
			
			menuItemId = MenuItemUtils.buildId(parentItem.getId(), menuItemId);
			
			SimpleMenuItem menuItem = null;
			// MENU_TYPE picks the concrete class, LINK, BOXLET or CATEGORY, and the same three
			// values choose the DAO insert call below.
			if (menuType.equals("LINK"))
				menuItem = new SimpleMenuItem();
			else if (menuType.equals("BOXLET"))
				menuItem = new BoxletLinkMenuItem();
			else if (menuType.equals("CATEGORY"))
				menuItem = new CategoryLinkMenuItem();

			menuItem.rename(menuItemId);
			menuItem.setTitle(menuItemTitle);
			menuItem.setEnabled(enabled);
			menuItem.setMarked(marked);
			menuItem.setUrl(url);
			menuItem.setLanguageId(languageId);
			menuItem.setIcon1(icon1);
			menuItem.setIcon2(icon2);
			menuItem.setExternalLink(externalLink);
			
			HibernateXMenuDAO hxmDAO = new HibernateXMenuDAO(session);
			boolean success = false;
			// Only LINK items get the target-link flag. BOXLET inserts also receive the boxlet
			// name, and CATEGORY inserts receive the category id parsed as an int.
			if (menuType.equals("LINK")){
				menuItem.setTargetLink(targetLink);
				success = hxmDAO.insertSimpleXMenu(menuItem, parentId);
			}else if (menuType.equals("BOXLET"))
				success = hxmDAO.insertBoxletLinkXMenu((BoxletLinkMenuItem)menuItem, parentId, boxletName);
			else if (menuType.equals("CATEGORY")) {
				if (categoryId == null || "".equalsIgnoreCase(categoryId)){
					setErrorMessage("Selezionare una categoria");
					return;
				}
				success = hxmDAO.insertCategoryLinkXMenu((CategoryLinkMenuItem)menuItem, parentId, Integer.parseInt(categoryId));
			}
			// A false DAO result is reported as the id already existing, and the item's groups are
			// then left untouched.
			if (!success){
				setErrorMessage("L'id " + menuItemId + " è già presente");
				return;
			}
			
			// ASSOC_GROUPS is a comma-separated id list, and StringTokenizer drops empty tokens:
			// "a,,b" yields [a, b], while null or "" yields no groups.
			StringTokenizer tokenizer = new StringTokenizer(groups == null ? "" : groups,",");
			List<String> groupList = new ArrayList<String>();
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				groupList.add(token);
			}
	
			// Existing permissions are copied into a separate set, so removal iterates the copy
			// and not the collection returned by getPermissions.
			HashSet<Group> permissions = new HashSet<Group>();
			Iterator<Group> i = menuItem.getPermissions().iterator();
			while (i.hasNext()) {
				permissions.add(i.next());
			}
			/*
			 * delete all the permissions
			 */
			Iterator<Group> delIterator = permissions.iterator();
			while (delIterator.hasNext()) {
				menuItem.removePermission(delIterator.next());
			}
	
			for (Iterator<String> it = groupList.iterator(); it.hasNext();) {
				String groupId = it.next();
				Group g = (Group) session.get(Group.class, groupId);
				menuItem.addPermission(g);
			}
			
			setItemId(menuItem.getId());
			setParentId(parentId);
			setSuccessMessage("Menu item inserito.");
			
		} catch (GenericJDBCException gjdbce) {
			setErrorMessage("Impossibile creare ulteriori livelli al menu item, limite massimo raggiunto");
			throw new DebugLevelException("Impossibile creare ulteriori livelli al menu item, limite massimo raggiunto", gjdbce);
		}
	}
}
