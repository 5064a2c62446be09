package com.raltetix.xweb.modules;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.FunctionKey;
import com.raltetix.xweb.modules.hibernateentities.Module;

import org.hibernate.Session;

public class UpdateFunctionAction extends HibernateAction {
	// Variabili Statiche
	public static final String MODULE_ID = "id";

	public static final String FUNCTION_ID = "functionId";

	public static final String FUNCTION_URI = "functionUri";

	public static final String FUNCTION_TITLE = "title";

	/**
	 * Costruttore di default
	 */
	public UpdateFunctionAction() {
		super();
	}

	/**
	 * Changes only the uri and title of one function. Its id and module stay the same.
	 */
	public void perform(Session sessione) throws Exception {
		try {
			// Metto i parametri presi dal form in variabili
			String moduleId, functionId, functionURI, functionTitle;
			functionId = getRequest().getParameter(FUNCTION_ID);
			moduleId = getRequest().getParameter(MODULE_ID);
			functionURI = getRequest().getParameter(FUNCTION_URI);
			functionTitle = getRequest().getParameter(FUNCTION_TITLE);

			// Ricarico il modulo a cui è correlata la function corrente(catena:
			// recupero modulo
			// ->recupero funzione in base al modulo->aggiungo funzione al
			// modulo)
			Module module = (Module) sessione.get(Module.class, moduleId);

			// creo la chiave dell'entità
			FunctionKey key = new FunctionKey();
			key.setFunctionId(functionId);
			// The key is the function id plus the module entity, as in DeleteFunctionAction.
			key.setModule(module);

			// recupero la funzione tramite la chiave
			Function function = (Function) sessione.get(Function.class, key);
			// get returns null for an unknown key. A wrong id therefore ends in a
			// NullPointerException, which is reported as a technical problem.
			function.setUri(functionURI);
			function.setTitle(functionTitle);
			// update a livello di oggetto
			sessione.update(function);
			// aggiungo la funzione modificata al modulo
			module.getFunctions().add(function);
			// update a livello di db sul modulo
			sessione.update(module);
			// The module id is passed on so the next page reopens the same module.
			super.appendParamToUrl(MODULE_ID, moduleId);
		} catch (Exception e) {
			// Any failure adds this message to the error URL and is then rethrown.
			appendParamToErrorUrl("errMsg",
					"Per un problema tecnico, l'aggiornamento della funzione non é stato effettuato");
			throw e;
		}
	}
}
