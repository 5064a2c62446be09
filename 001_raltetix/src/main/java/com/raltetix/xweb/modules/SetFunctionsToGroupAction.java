/*
 * Replaces a group's set of functions with those listed in the "function_id" parameter, where each
 * value has the form "moduleId|functionId". The group, each module and each function must exist,
 * or a HibernateException is thrown. After the rebuild, the cached Function.groups collections are
 * evicted and the modules-and-functions cache is cleared, so later reads see the new assignment.
 */
package com.raltetix.xweb.modules;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.FunctionKey;
import com.raltetix.xweb.modules.hibernateentities.Module;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class SetFunctionsToGroupAction extends HibernateAction {

	/**
	 * @see com.raltetix.xweb.actions.HibernateAction#perform(org.hibernate.Session)
	 */
	public void perform(Session sessione) throws Exception {

		String[] functionIds = (String[]) getParameter("function_id");
		String groupId = (String) this.getParameter("GROUP_ID");

		Group grp = (Group) sessione.get(Group.class, groupId);
		if (grp == null) {
			throw new HibernateException("Group '" + groupId + "' not found");
		}

		// Clearing first makes this a replacement rather than a merge of the old and new
		// functions.
		grp.getFunctions().clear();
		for (int i = 0; i < functionIds.length; i++) {
			// The pipe is escaped because split takes a regex; "news|DEFAULT" gives module "news"
			// and function "DEFAULT".
			String[] item = functionIds[i].split("\\|");
			String moduleId = item[0];
			String functionId = item[1];

			// The module is only checked for existence; the key below is built from the two
			// strings.
			Module module = (Module) sessione.get(Module.class, moduleId);
			if (module == null) {
				throw new HibernateException("Module '" + moduleId + "' not found");
			}
			FunctionKey key = new FunctionKey(moduleId, functionId);

			Function function = (Function) sessione.get(Function.class, key);
			if (function == null) {
				throw new HibernateException("Function '" + functionId + "'" + " not found in module '" + moduleId
						+ "'");
			}

			grp.getFunctions().add(function);
		}

		// Evicts the cached groups collection of every Function by its role name, so other
		// functions' cached group lists are dropped too.
		sessione.getSessionFactory().evictCollection(Function.class.getName() + ".groups");

		Module.getModulesAndFunctionsCache().clear();
	}
}
