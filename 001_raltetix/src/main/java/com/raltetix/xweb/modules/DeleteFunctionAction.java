/*
 * Deletes the checked functions of one module, using the module id in "id" and the function ids in
 * "functionscheck". Each function is fetched by a composite key of function id and module. It is
 * then removed from the module's collection and from each group that holds it, and deleted. The
 * module is updated and the session flushed; any failure sets a user message and rethrows.
 */
package com.raltetix.xweb.modules;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.FunctionKey;
import com.raltetix.xweb.modules.hibernateentities.Module;

import org.hibernate.Session;

public class DeleteFunctionAction extends HibernateAction {

	// Constant for getting the functions checked for delete
	public static final String FUNCTIONS_CHECKED = "functionscheck";

	public static final String ID = "id";

	public void perform(Session session) throws Exception {
		try {
			// Retrieval of request parameters
			String id = getRequest().getParameter(ID);
			String[] functionIdList = getRequest().getParameterValues(FUNCTIONS_CHECKED);
			Module module = (Module) session.get(Module.class, id);
			removeFunctions(functionIdList, session, module);
			session.flush();
			super.appendParamToUrl(ID, id);
		} catch (Exception e) {
			super.setError("Per un problema tecnico la cancellazione non è stata effettuata");
			throw e;
		}

	}

	/**
	 * Each id is paired with the same module, so only functions of that module are looked up.
	 */
	public void removeFunctions(String[] ids, Session session, Module module) {

		final int length = ids.length;

		Function function;

		for (int i = 0; i < length; i++) {
			String id = ids[i];
			// Costruisco la chiave della funzione
			FunctionKey key = new FunctionKey();
			key.setFunctionId(id); // id corrisponde alla stringa PK
			// e il modulo
			key.setModule(module);

			function = (Function) session.get(Function.class, key);
			// The function is taken out of both sides of its associations, so the module and group
			// collections in this session no longer hold the deleted object.
			module.getFunctions().remove(function);
			for (Group group : function.getGroups())
				group.getFunctions().remove(function);
			session.delete(function);
		}
		// Runs once after the loop, covering every removal made above.
		session.update(module);

	}

}
