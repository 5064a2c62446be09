/*
 * Base for the menu-tree editing actions. Each setter writes one name/value pair to both the
 * success URL and the error URL through the inherited appendParamToUrl and appendParamToErrorUrl.
 * The same status, id, message and item details therefore reach the client whichever URL is used.
 */
package com.raltetix.xweb.xmenu.action;

import com.raltetix.xweb.actions.HibernateAction;

/**
 * Status: "OK" or "ERROR"
 * Id: The id of the changed menu item
 * Message: is a user message to show in the status bar
 * Parent: optional, use it if must change the parent
 *
 */
public abstract class TreeChangeAction extends HibernateAction {
	
	final static String STATUS_PARAM = "status";
	final static String MESSAGE_PARAM = "message";
	final static String ITEM_ID_PARAM = "id";
	final static String PARENT_ID = "parent";
	final static String TEXT = "text";
	final static String ICON = "icon";
	private static final String ENABLED = "enabled";
	private static final String MARKED = "marked";
	
	protected void setStatusError() {
		appendParamToUrl(STATUS_PARAM, "ERROR");
		appendParamToErrorUrl(STATUS_PARAM, "ERROR");
	}
	
	protected void setStatusSuccess() {
		appendParamToUrl(STATUS_PARAM, "OK");
		appendParamToErrorUrl(STATUS_PARAM, "OK");
	}
	
	protected void setItemId(String itemId) {
		appendParamToUrl(ITEM_ID_PARAM, itemId);
		appendParamToErrorUrl(ITEM_ID_PARAM, itemId);
	}
	
	protected void setMessage(String message) {
		appendParamToUrl(MESSAGE_PARAM, message);
		appendParamToErrorUrl(MESSAGE_PARAM, message);
	}
	
	/**
	 * setSuccessMessage and setErrorMessage each append the status before the message, so an
	 * action that calls both appends two status values and two message values.
	 */
	protected void setSuccessMessage(String message) {
		setStatusSuccess();
		setMessage(message);
	}
	
	protected void setParentId(String itemId) {
		appendParamToUrl(PARENT_ID, itemId);
		appendParamToErrorUrl(PARENT_ID, itemId);
	}
	
	protected void setItemText(String text) {
		appendParamToUrl(TEXT, text);
		appendParamToErrorUrl(TEXT, text);
	}

	protected void setItemIcon(String iconUrl) {
		appendParamToUrl(ICON, iconUrl);
		appendParamToErrorUrl(ICON, iconUrl);
	}

	protected void setErrorMessage(String message) {
		setStatusError();
		setMessage(message);
	}	

	/**
	 * The flag string is passed on as given, including null when the calling action had no value.
	 */
	protected void setItemEnabled(String enabledFlag) {
		appendParamToUrl(ENABLED, enabledFlag);
		appendParamToErrorUrl(ENABLED, enabledFlag);
	}
	
	protected void setItemMarked(String markedFlag) {
		appendParamToUrl(MARKED, markedFlag);
		appendParamToErrorUrl(MARKED, markedFlag);
	}		
	
}
