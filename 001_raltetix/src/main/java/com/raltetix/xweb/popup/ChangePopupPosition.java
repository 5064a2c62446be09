/*
 * Moves one schedule configuration of a popup from one position to another. The action reads
 * POPUP_ID, POSITION and NEW_POSITION, loads the popup, calls changePosition, updates it and
 * evicts that popup from PopupManager's cache. Any failure inside the try puts an errMsg on the
 * error URL and rethrows.
 */
package com.raltetix.xweb.popup;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;

import org.hibernate.Session;

/**
 * Muove la posizione di una configurazione di popup
 */
public class ChangePopupPosition extends HibernateAction {

	public void perform(Session session) throws Exception {
		String name = (String) getParameter("POPUP_ID");
		// The positions arrive as strings. Non-numeric input throws NumberFormatException before
		// the try, so no errMsg is appended.
		Integer position = new Integer((String) getParameter("POSITION"));
		Integer newPosition = new Integer((String) getParameter("NEW_POSITION"));
		try {
			ContainerKey id = new ContainerKey(name, Popup.POPUP_TYPE);
			// session.load may hand back a proxy, so a missing popup surfaces as an exception when
			// changePosition touches it, inside the catch.
			Popup popup = (Popup)session.load(Popup.class, id);
			popup.changePosition(position, newPosition);
			session.update(popup);
			super.appendParamToErrorUrl("POPUP_ID",name);
            PopupManager.getInstance().clearCache(name);
        } catch (Exception e) {
			super.appendParamToErrorUrl("errMsg","Per un problema tecnico il cambio di posizione della configurazione della boxlet non é riuscito");
			throw e;
		}
	}
}
