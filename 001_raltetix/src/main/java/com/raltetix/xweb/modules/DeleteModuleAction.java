/*
 * Deletes every module whose id is listed in the "modulescheck" parameter. Before each delete,
 * every function of the module is removed from the function collections of the groups that hold
 * it. Unknown ids are skipped, and a null or empty list deletes nothing. A HibernateException is
 * logged and rethrown, and perform then sets a user error message and rethrows.
 */
package com.raltetix.xweb.modules;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.Module;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class DeleteModuleAction extends HibernateAction {

	public static String MODULES_CHECKED = "modulescheck";

	public DeleteModuleAction() {
		super();
	}

	public void perform(Session session) throws Exception {
		try {
			String[] moduleList = getRequest().getParameterValues(MODULES_CHECKED);
			deleteModules(moduleList, session);
		} catch (Exception e) {
			super.setError("Per un problema tecnico la cancellazione non è stata effettuata");
			throw e;
		}
	}

	 /**
	  * Declared with Serializable[] so the String[] of request values can be passed directly, as
	  * arrays are covariant.
	  */
	 private void deleteModules(Serializable[] id_list, Session sessione) throws Exception {
	        Module moduleToDelete = null;
	        if (id_list != null && id_list.length != 0) {
	            try {
	                for (int i=0; i< id_list.length; i++) {

	                    moduleToDelete = (Module) sessione.get(Module.class, id_list[i]);
	                    // session.get returns null for an id with no row, so that id is skipped.
	                    if (moduleToDelete != null) {
	                        // Group links are cut first so no group collection still points at a
	                        // function of the deleted module.
	                        for (Function function : moduleToDelete.getFunctions())
	                            for (Group group : function.getGroups())
	                                group.getFunctions().remove(function);
	                        sessione.delete(moduleToDelete);
	                        logger_.debug( "Deleted module: " + moduleToDelete);
	                    }
	                }
	            } catch (HibernateException he) {
	            	logger_.error( "Errore nella cancellazione. Message: "
	                        + he.getMessage(), he);
	                throw he;
	            }
	        }
	    }

}
