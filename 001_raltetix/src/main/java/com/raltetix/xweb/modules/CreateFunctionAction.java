package com.raltetix.xweb.modules;

import com.raltetix.utils.StringUtils;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.Module;

import org.hibernate.Session;

public class CreateFunctionAction extends HibernateAction {

	public static final String MODULE_ID = "id";

	public static final String FUNCTION_ID = "functionId";

	public static final String TITLE = "title";

	public static final String FUNCTION_URI = "functionUri";

	/**
	 * Adds a new function to an existing module from form parameters, then returns to that
	 * module's page.
	 */
	public void perform(Session session) throws Exception {
		try {
			// Metto i parametri presi dal form in variabili
			String moduleId = getRequest().getParameter(MODULE_ID);
			String functionId = getRequest().getParameter(FUNCTION_ID);
			String functionURI = getRequest().getParameter(FUNCTION_URI);
			String functionTitle = getRequest().getParameter("title");

			/*
			 * Controllo se functionId non contiene caratteri speciali
			 */
			String invalidChar = StringUtils.checkValidString(functionId);
			if (invalidChar != "") {
				// The message goes on the error URL before throwing, so the page can show which
				// character was rejected.
				super.appendParamToErrorUrl("errMsg", "Carattere non valido (" + invalidChar
						+ ") in FUNCTION ID");
				throw new Exception("Carattere non valido (" + invalidChar + ") in FUNCTION ID");
			}

			// carico il modulo di cui la funzione è figlia, da db senza
			// inizializzare le funzioni
			Module module = (Module) session.load(Module.class, moduleId);
			// Creao una funzione
			Function function = new Function(functionId, functionURI, functionTitle, module);
			// e la aggiungo al modulo
			module.getFunctions().add(function);
			// persisto a livello di db
			session.save(function);
			// Flushing forces the insert now, so a duplicate key or constraint error is raised
			// inside this try.
			session.flush();
			super.appendParamToUrl(MODULE_ID, moduleId);
		} catch (Exception e) {
			// Every failure, including the invalid character, also gets this generic message
			// before it is rethrown.
			super.appendParamToErrorUrl("errMsg",
					"Creazione della funzione non effettuata per un problema tecnico");
			throw e;
		}
	}
}
