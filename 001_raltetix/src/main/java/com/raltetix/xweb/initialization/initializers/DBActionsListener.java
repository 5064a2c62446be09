package com.raltetix.xweb.initialization.initializers;

import java.util.Map;

import org.hibernate.CallbackException;

/**
 * Entities implementing this interface are told by {@link GeneralInterceptor} when they are
 * saved, updated or deleted. onSave and onUpdate return true when they changed the entity state.
 */
public interface DBActionsListener {
	public boolean onSave() throws CallbackException;

	/**
	 * @param previousState property name to {@link HibernateProperty} holding the old value
	 */
	public boolean onUpdate(Map previousState) throws CallbackException;

	public void onDelete() throws CallbackException;
}
