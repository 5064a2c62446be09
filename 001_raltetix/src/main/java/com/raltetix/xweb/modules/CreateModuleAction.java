/*
 * Builds a new module from request parameters, saves it together with a default function, and
 * flushes. The id is first checked with StringUtils.checkValidString. If that finds a bad
 * character, an error message is added and an exception goes to the catch block, which adds a
 * generic message and rethrows. On success the module id is appended to the forward URL.
 */
package com.raltetix.xweb.modules;

import com.raltetix.utils.StringUtils;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.Module;
import com.raltetix.xweb.modules.hibernateentities.ModuleType;

import org.hibernate.Session;

public class CreateModuleAction extends HibernateAction {

	public static final String MODULE_ID = "id";

	public static final String TITLE = "title";

	public static final String DESCRIPTION = "description";

	public static final String ADMIN_URI = "adminUri";

	public static final String CONTENT_LOCATION = "contentLocation";

	public static final String TYPE = "type";

	public static final String ICON1 = "icon1";

	public static final String ICON2 = "icon2";

	public static final String DEFAULT_FUNCTION = "DEFAULT";

	public void perform(Session session) throws Exception {
		try {
			// Metto i parametri presi dal form in variabili
			String id = getRequest().getParameter(MODULE_ID);

			/*
			 * Controllo se id non contiene caratteri speciali
			 */
			String invalidChar = StringUtils.checkValidString(id);
			if (invalidChar != "") {
				super.appendParamToErrorUrl("errMsg", "Carattere (" + invalidChar
						+ ") non valido in MODULE ID");
				throw new Exception("Carattere (" + invalidChar + ") non valido in MODULE ID");
			}

			Module module = new Module();

			module.setId(id);
			module.setTitle(getRequest().getParameter(TITLE));
			module.setDescription(getRequest().getParameter(DESCRIPTION));
			module.setAdminUri(getRequest().getParameter(ADMIN_URI));
			module.setContentLocation(getRequest().getParameter(CONTENT_LOCATION));

			// The type parameter must be an integer string; a missing or non-numeric value throws
			// NumberFormatException and takes the generic error path.
			module.setType(new ModuleType(Integer.parseInt(getRequest().getParameter(TYPE))));

			module.setIcon1(getRequest().getParameter(ICON1));
			module.setIcon2(getRequest().getParameter(ICON2));

			// The module is saved first because the default function below refers to it.
			session.save(module);
			// salvo la funzione di default
			Function function = new Function(DEFAULT_FUNCTION, null, module.getTitle() + " ENTRY POINT", module);

			// For a module titled "News" this saves function "DEFAULT" with a null URI and the
			// title "News ENTRY POINT".
			session.save(function);
			
			// Flushing sends the inserts now, so database errors surface inside the try.
			session.flush();

			super.appendParamToUrl(MODULE_ID, id);

		} catch (Exception e) {
			logger_.error("Error creating module", e);
			// After a bad id, this message is appended as well as the specific one added above.
			super.appendParamToErrorUrl("errMsg", "Creazione del modulo non effettuata per un problema tecnico");
			throw e;
		}

	}

}
