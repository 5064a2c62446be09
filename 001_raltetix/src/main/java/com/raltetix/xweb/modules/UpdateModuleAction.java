/*
 * Updates an existing module's admin URI, title, description, content location and icons from
 * request parameters; the id and type are not changed. The module is loaded by id, its fields are
 * set, and it is updated and flushed. On success the id is appended to the forward URL; on failure
 * an error message is appended and the exception is rethrown.
 */
package com.raltetix.xweb.modules;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.modules.hibernateentities.Module;

import org.hibernate.Session;

public class UpdateModuleAction extends HibernateAction {

	// Variabili Statiche
	public static final String MODULE_ID = "id";

	public static final String ADMIN_URI = "adminUri";

	public static final String MODULE_TITLE = "title";

	public static final String DESCRIPTION = "description";

	public static final String CONTENT_LOCATION = "contentLocation";

	public static final String ICON1 = "icon1";

	public static final String ICON2 = "icon2";

	public void perform(Session sessione) throws Exception {
		try {

			// recupero i parametri form
			String moduleId, adminURI, moduleTitle, moduleDescription, location, icon1, icon2;
			// Every field below is read from the request; a parameter missing from the form comes
			// back null.
			moduleId = getRequest().getParameter(MODULE_ID);
			adminURI = getRequest().getParameter(ADMIN_URI);
			moduleTitle = getRequest().getParameter(MODULE_TITLE);
			moduleDescription = getRequest().getParameter(DESCRIPTION);
			location = getRequest().getParameter(CONTENT_LOCATION);
			icon1 = getRequest().getParameter(ICON1);
			icon2 = getRequest().getParameter(ICON2);
			// recupero il modulo
			Module module = (Module) sessione.get(Module.class, moduleId);
			// setto i valori da aggiornare sul modulo
			module.setAdminUri(adminURI);
			// Values are written as received, so a null parameter overwrites the stored value with
			// null.
			module.setTitle(moduleTitle);
			module.setDescription(moduleDescription);
			module.setContentLocation(location);
			module.setIcon1(icon1);
			module.setIcon2(icon2);

			// applico i cambiamenti a livello di hibernate
			sessione.update(module);

			// Flushing makes database errors surface here, inside the try, so they take the error
			// path.
			sessione.flush();

			// The id goes back on the forward URL so the next page can show the same module.
			super.appendParamToUrl(MODULE_ID, moduleId);
		} catch (Exception e) {
			super.appendParamToErrorUrl("errMsg",
					"L'aggiornamento del modulo non è stato effettuato a causa di un problema tecnico");
			throw e;
		}

	}
}
