package com.raltetix.xweb.initialization.initializers;

/**
 * One property of an entity as seen by {@link GeneralInterceptor} at flush: its name, its index in
 * Hibernate's state arrays and its value before the update.
 */
public class HibernateProperty {
	private String name_;
	private int propertyIndex_;
	private Object previousState_;

	public void setName(String name) {
		name_ = name;
	}

	public void setPropertyIndex(int propertyIndex) {
		propertyIndex_ = propertyIndex;
	}

	public Object getPreviousState() {
		return previousState_;
	}

	public void setPreviousState(Object previousState) {
		previousState_ = previousState;
	}
}
