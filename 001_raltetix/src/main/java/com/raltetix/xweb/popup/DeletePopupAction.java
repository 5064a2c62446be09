/*
 * Deletes every popup whose name is checked in the "name" request values through
 * Container.deleteContainers, then evicts those names from PopupManager's cache. Failures are
 * logged, reported as errMsg on the error URL, and rethrown.
 */
package com.raltetix.xweb.popup;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.containers.Container;

import org.hibernate.Session;

public class DeletePopupAction extends HibernateAction {

	/**
	 * Name of the request parameter whose values list the popups to delete.
	 */
	public static String POP_CHECKED = "name";

	public void perform(Session session) throws Exception {
		try {
			String[] checks = getRequest().getParameterValues(POP_CHECKED);
			Container.deleteContainers(checks, session, Popup.POPUP_TYPE);
			// The array overload returns at once when no names were checked.
			PopupManager.getInstance().clearCache(checks);
		} catch (Exception e) {
			logger_.error("Errore durante la cancellazione della popup.Message: " + e.getMessage(), e);
			super.appendParamToErrorUrl("errMsg", "Cancellazione non effettuata a causa di un problema tecnico");
			throw e;
		}
	}
}
