/*
 * Moves one configuration of a stored boxlet from one list position to another, using the
 * BOXLET_NAME, POSITION and NEW_POSITION request parameters. It updates the boxlet in the session
 * passed in and evicts its cache entry. A failure inside the try adds an error message for the
 * error URL and is rethrown.
 */
package com.raltetix.xweb.boxlet;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;

import org.hibernate.Session;

public class ChangeConfigurationPositionAction extends HibernateAction {
	public void perform(Session session)
		throws Exception {

		String name = (String) getParameter("BOXLET_NAME");

		// Non-numeric positions throw NumberFormatException here, before the try, so no error
		// message is added.
		Integer position = new Integer((String)getParameter("POSITION"));
		Integer newPosition = new Integer((String)getParameter("NEW_POSITION"));

		try {
			ContainerKey id = new ContainerKey();
			id.setName(name);
			id.setType("BOXLET");

			Boxlet boxlet = (Boxlet) session.load(Boxlet.class, id);

			// change position
			boxlet.changePosition(position, newPosition);

			// update
			session.update(boxlet);

			// update the url
			super.appendParamToUrl("BOXLET_NAME", id.getName());

	        // remove the boxlet from the cache
			BoxletManager.getInstance().clearCache(name);
		} catch (Exception e) {
			super.appendParamToErrorUrl("errMsg", "Per un problema tecnico il cambio di posizione della configurazione della boxlet non è riuscito");
			throw e;
		}
	}
}
