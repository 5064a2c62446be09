/*
 * Removes the configurations checked in the popupscheck values from the popup named by POPUP_ID,
 * then evicts that popup from PopupManager's cache. Failures are logged, reported as errMsg on the
 * error URL, and rethrown.
 */
package com.raltetix.xweb.popup;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;

import org.hibernate.Session;

/**
 * Rimuove le configurazioni a una popup.
 */
public class DeletePopupConfigurationAction extends HibernateAction {

	public static final String POP_CHECKED = "popupscheck";
	public static final String POPUP_ID = "POPUP_ID";

    @Override
	public void perform(Session session) throws Exception {
		try {
			String name = getRequest().getParameter(POPUP_ID);
			ContainerKey id = new ContainerKey(name, Popup.POPUP_TYPE);
			// session.get returns null for an unknown name. The next call then throws
			// NullPointerException, which takes the catch path.
			Popup popup = (Popup) session.get(Popup.class, id);
			String[] checks = getRequest().getParameterValues(POP_CHECKED);
			popup.deleteConfigurations(checks, session);
			PopupManager.getInstance().clearCache(name);
		} catch (Exception e) {
			logger_.error(
                    "Eccezione alla cancellazione della configurazione della popup.Message: " + e.getMessage(), e);
			super.appendParamToErrorUrl("errMsg",
                    "Cancellazione non effettuata a causa di un problema tecnico");
			throw e;
		}
	}
}
