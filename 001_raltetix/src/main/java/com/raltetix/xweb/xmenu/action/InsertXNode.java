/*
 * Creates a new child menu item under the PARENT item from request parameters. It first checks
 * that an id and a title are present and that the combined id is not already stored. The new item
 * receives its parent's permissions and is attached through addChild. Validation failures set an
 * error message and return without throwing. Invalid-item and JDBC errors are converted to
 * DebugLevelException.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.xmenu.entities.MenuItemUtils;
import com.raltetix.xweb.xmenu.entities.SimpleMenuItem;
import com.raltetix.xweb.xmenu.exception.InvalidMenuItemException;

import org.hibernate.Session;
import org.hibernate.exception.GenericJDBCException;

public class InsertXNode extends TreeChangeAction {

	private static final String MENU_ITEM_ID = "MENU_ITEM_ID";
	private static final String MENU_ITEM_TITLE = "MENU_ITEM_TITLE";
	private static final String PARENT = "PARENT";
	private static final String URL = "URL";
	private static final String MARKED = "MARKED";
	private static final String ENABLED = "ENABLED";
	private static final String LANGUAGE_ID = "LANGUAGE_ID";	
	private static final String ICON1 = "ICON1";
	private static final String ICON2 = "ICON2";	

	public void perform(Session session) throws Exception {
		try {
			String menuItemId = getRequest().getParameter(MENU_ITEM_ID);
			String menuItemTitle = getRequest().getParameter(MENU_ITEM_TITLE);
			String parentId = getRequest().getParameter(PARENT);				
			String url = getRequest().getParameter(URL);
			// Both flags default to true, since only the exact value "F" turns them off. Example:
			// if MARKED is absent, getParameter gives null, "F".equals(null) is false, and marked
			// is true.
			boolean marked = !"F".equals(getRequest().getParameter(MARKED));
			boolean enabled = !"F".equals(getRequest().getParameter(ENABLED));	
			String languageId = getRequest().getParameter(LANGUAGE_ID);
			String icon1 = getRequest().getParameter(ICON1);
			String icon2 = getRequest().getParameter(ICON2);				
			
			// A missing or empty id or title stops the insert with only an error message. No
			// exception is raised, so the caller sees a normal return.
			if(menuItemId==null || menuItemId.equals("")) {
				setErrorMessage("Inserire l'id del menu");
				return;
			}			
			if(menuItemTitle==null || menuItemTitle.equals("")) {
				setErrorMessage("Inserire il titolo del menu");
				return;
			}					
			SimpleMenuItem parentItem = (SimpleMenuItem)(session.load(SimpleMenuItem.class, parentId));
			// The submitted id is combined with the parent's id, and the duplicate check below
			// uses that full id.
			menuItemId = MenuItemUtils.buildId(parentItem.getId(), menuItemId);
			long checkId = ((Number)session.createQuery("select count(item.id) from HibernateMappedMenuItem item where item.id=?").setString(0, menuItemId).uniqueResult()).longValue();
			if(checkId > 0) {
				setErrorMessage(new StringBuilder().append("L'id ").append(menuItemId).append(" è già presente").toString());
				return;
			}			
			SimpleMenuItem menuItem = new SimpleMenuItem();
			menuItem.rename(menuItemId);
			menuItem.setTitle(menuItemTitle);
			menuItem.setEnabled(enabled);
			menuItem.setMarked(marked);
			menuItem.setUrl(url);
			menuItem.setLanguageId(languageId);
			menuItem.setIcon1(icon1);
			menuItem.setIcon2(icon2);
			parentItem.addChild(menuItem);
			
			// The child starts with the same group permissions as its parent, so access granted on
			// the parent carries over to the new item.
			menuItem.addPermissions(parentItem.getPermissions(), false);
			this.setItemId(menuItem.getId());
			this.setParentId(parentItem.getId());
			setSuccessMessage("Menu item inserito.");		
		}
		catch(InvalidMenuItemException in) {
			this.setErrorMessage(in.getMessage());		
			throw new DebugLevelException(in.getMessage());
		}
		catch(GenericJDBCException gjdbce) {
			this.setErrorMessage("Impossibile creare ulteriori livelli al menu item, limite massimo raggiunto");		
			throw new DebugLevelException("Impossibile creare ulteriori livelli al menu item, limite massimo raggiunto", gjdbce);
		}		
	}
	
	
    /**
     * Prints whether the sample string has whitespace with at least one character on each side; "c
     * i  ao" matches, so it prints true. It takes no part in perform.
     */
    public static void main(String args[]) {
    	System.out.println("c i  ao".matches(".+\\s.+"));
    }	
}
