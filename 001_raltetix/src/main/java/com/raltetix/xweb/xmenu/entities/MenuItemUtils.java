/*
 * Static helpers that build a validated child id and pick the tree icon from an item's marked and
 * enabled flags.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.xweb.xmenu.exception.InvalidMenuItemException;

public class MenuItemUtils {
	/**
	 * Validates the new segment and joins it to parent: parent "/a" with " b " trims to "b",
	 * becomes "/b", then "/a/b", while under the root it stays "/b". The length limit applies
	 * before the slash is added.
	 */
	static public String buildId(String parent, String itemId) throws InvalidMenuItemException {
		itemId = itemId.trim();

		//almeno al primo livello il nome non può essere più lungo di max caratteri
		//e non contenere separatori (/)
		if ( itemId.length() > MenuItem.ID_MAX_LENGTH ){
			throw new InvalidMenuItemException("L'id non può essere più lungo di " + MenuItem.ID_MAX_LENGTH + " caratteri");
		}

		if(!itemId.startsWith(MenuItem.ROOT_ITEM_ID)){
			itemId = MenuItem.ROOT_ITEM_ID + itemId;
		}

		int rootIndex = itemId.lastIndexOf(MenuItem.ROOT_ITEM_ID);

		// Rejects a slash at any position after the first, as well as a bare "/".
		if ( rootIndex > 0 || (rootIndex == 0 && itemId.length() ==1) ){
			throw new InvalidMenuItemException("L'id non può contenere il carattere /");
		}

		//controlla che non ci siano spazi bianchi all'interno del path
        if (itemId.matches(".+\\s+.+")) {
			throw new InvalidMenuItemException("L'id non può contenere spazi bianchi ");
		}

        if(!parent.equals(MenuItem.ROOT_ITEM_ID)){
            itemId = parent + itemId;
        }

        return itemId;
    }

	/**
	 * Returns a relative image path for each combination of the marked and enabled flags.
	 */
	public static String getTreeIcon(MenuItem item){
		if (item.isMarked() && item.isEnabled()){
			return "menuitem/markedactive.gif";
		}

		if (item.isMarked() && !item.isEnabled()){
			return "menuitem/markeddisabled.gif";
		}

		if (!item.isMarked() && item.isEnabled()){
			return "menuitem/itemactive.gif";
		}

		if (!item.isMarked() && !item.isEnabled()){
			return "menuitem/itemdisabled.gif";
		}

		return null;

	}
}
