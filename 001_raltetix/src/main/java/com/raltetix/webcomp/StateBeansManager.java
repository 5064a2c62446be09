/*
 * Keeps one map of component state beans per HTTP session, stored as a session attribute and
 * created by the first getInstance on that session. Beans are keyed by component id, so components
 * that share an id in one session share one entry.
 */
package com.raltetix.webcomp;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The state beans of one HTTP session, keyed by component id.
 */
public class StateBeansManager implements Serializable {

	private static final long serialVersionUID = 8164092375337154185L;
	private static final String SESSION_ATTRIBUTE = StateBeansManager.class.getName();

	private Map<String, AbstractComponentStateBean> beans_ = Collections.synchronizedMap(new HashMap<String, AbstractComponentStateBean>());

	private StateBeansManager() {
	}

	public static StateBeansManager getInstance(HttpSession session) {
		// One class-wide lock is held across the read and the write, so two concurrent requests of
		// a session can't each create a manager and lose the other's beans.
		synchronized (StateBeansManager.class) {
			StateBeansManager manager = (StateBeansManager) session.getAttribute(SESSION_ATTRIBUTE);
			if (manager == null) {
				manager = new StateBeansManager();
				session.setAttribute(SESSION_ATTRIBUTE, manager);
			}
			return manager;
		}
	}

	public AbstractComponentStateBean get(String id) {
		return beans_.get(id);
	}

	public AbstractComponentStateBean getStateBean(StateBeanLocator locator) {
		return get(locator.getId());
	}

	/**
	 * Stores bean under its id, replacing the one held before.
	 */
	public void put(AbstractComponentStateBean bean) {
		beans_.put(bean.getId(), bean);
	}

	public void remove(String id) {
		beans_.remove(id);
	}
}
