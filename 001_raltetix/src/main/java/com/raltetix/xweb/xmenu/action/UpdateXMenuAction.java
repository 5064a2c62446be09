/*
 * Updates an existing menu item from form parameters. MENU_TYPE chooses which entity class is
 * loaded by id, and the common fields are then overwritten. Link flags are set on SimpleMenuItem
 * instances, and BOXLET or CATEGORY items get their boxlet or category reloaded from the session.
 * The permissions are replaced by the ASSOC_GROUPS list, the item is passed to session.update, and
 * its id, new title and parent id are reported.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.xmenu.entities.AdministrationMenuItem;
import com.raltetix.xweb.xmenu.entities.BoxletLinkMenuItem;
import com.raltetix.xweb.xmenu.entities.CategoryLinkMenuItem;
import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;
import com.raltetix.xweb.xmenu.entities.SimpleMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.hibernate.Session;

public class UpdateXMenuAction extends TreeChangeAction {
	
	private static final String ICON2 = "ICON2";
	private static final String ICON1 = "ICON1";
	private static final String URL = "URL";
	private static final String MENU_ITEM_TITLE = "MENU_ITEM_TITLE";
	private static final String MENU_ITEM_ID = "MENU_ITEM_ID";
	private static final String MENU_TYPE = "MENU_TYPE";
	private static final String EXTERNAL_LINK = "EXTERNAL_LINK";
	private static final String TARGET_LINK = "TARGET_LINK";
	private static final String BOXLET_NAME = "BOXLET_NAME";
	private static final String CATEGORY_ID = "CATEGORY_ID";
	private static final String ASSOC_GROUPS = "ASSOC_GROUPS";
	
	public UpdateXMenuAction() {
		super();
	}

	@Override
	public void perform(Session session) throws Exception {
		
		String menuItemId = getRequest().getParameter(MENU_ITEM_ID);
		String title = getRequest().getParameter(MENU_ITEM_TITLE);
		String url = getRequest().getParameter(URL);
		String icon1 = getRequest().getParameter(ICON1);
		String icon2 = getRequest().getParameter(ICON2);
		
		String menuType = getRequest().getParameter(MENU_TYPE);
		boolean externalLink = Boolean.parseBoolean(getRequest().getParameter(EXTERNAL_LINK));
		boolean targetLink = Boolean.parseBoolean(getRequest().getParameter(TARGET_LINK));
		String boxletName = getRequest().getParameter(BOXLET_NAME);
		String categoryId = getRequest().getParameter(CATEGORY_ID);
		
		String groups = getRequest().getParameter(ASSOC_GROUPS);

		// Without an id the action only sets an error message and returns; no exception is thrown.
		if (menuItemId == null || menuItemId.equals("")) {
			this.setErrorMessage("Menu id non presente");
			return;
		}
			
		HibernateMappedMenuItem menuItem = null;
		// ADMIN selects AdministrationMenuItem as well as the three insertable types; an
		// unrecognised type leaves menuItem null.
		if (menuType.equals("LINK"))
			menuItem = (SimpleMenuItem)session.get(SimpleMenuItem.class, menuItemId);
		else if (menuType.equals("BOXLET"))
			menuItem = (BoxletLinkMenuItem)session.get(BoxletLinkMenuItem.class, menuItemId);
		else if (menuType.equals("CATEGORY"))
			menuItem = (CategoryLinkMenuItem)session.get(CategoryLinkMenuItem.class, menuItemId);
		else if (menuType.equals("ADMIN"))
			menuItem = (AdministrationMenuItem)session.get(AdministrationMenuItem.class, menuItemId);

		// session.get returns null for an unknown id, so both a missing row and an unknown
		// MENU_TYPE end here.
		if (menuItem == null) {
			this.setErrorMessage("Menu non trovato");
			return;
		}

		// Title, URL and icons are overwritten with the request values even when a parameter is
		// absent, which stores null.
		menuItem.setTitle(title);
		menuItem.setUrl(url);
		menuItem.setIcon1(icon1);
		menuItem.setIcon2(icon2);
		
		// The instanceof test, not MENU_TYPE, decides whether the link flags apply, so BOXLET and
		// CATEGORY items, being SimpleMenuItem subclasses, get them too.
		if (menuItem instanceof SimpleMenuItem) {
			((SimpleMenuItem)menuItem).setExternalLink(externalLink);
			((SimpleMenuItem)menuItem).setTargetLink(targetLink);
		}

		if (menuType.equals("BOXLET")) {
			// Boxlets are keyed by a ContainerKey made of the boxlet name and the fixed type
			// "BOXLET"; an unknown name gives a null boxlet.
			ContainerKey id = new ContainerKey(boxletName, "BOXLET");
			Boxlet boxlet = (Boxlet)session.get(Boxlet.class, id);
			((BoxletLinkMenuItem)menuItem).setBoxlet(boxlet);
		} else if (menuType.equals("CATEGORY")) {
			// CATEGORY_ID must parse as an int, otherwise Integer.parseInt throws
			// NumberFormatException out of perform.
			Category category = (Category)session.get(Category.class, Integer.parseInt(categoryId));
			((CategoryLinkMenuItem)menuItem).setCategory(category);
		}
		
		// "g1,g2" yields two group ids, while a null or empty list leaves the item with all
		// permissions removed.
		StringTokenizer tokenizer = new StringTokenizer(groups == null ? "" : groups,",");
		List<String> groupList = new ArrayList<String>();
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			groupList.add(token);
		}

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
		
		session.update(menuItem);
		
		this.setSuccessMessage("Menu aggiornato con successo.");
		this.setItemId(menuItem.getId());
		this.setItemText(menuItem.getTitle());
		// The parent id is read from the loaded item, so the item must have a parent at this
		// point.
		this.setParentId(menuItem.getParent().getId());
	}
}
