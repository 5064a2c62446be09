package com.raltetix.xweb.xmenu.entities;

import javax.persistence.Column;

/**
 * This class represents a menu item representing a link towards an external web page, specified in the URL attribute.
 */
public class ExternalLinkMenuItem extends SimpleMenuItem {

	private static final long serialVersionUID = 3412877453538006436L;

	/**
	 * Stored in TARGET_LINK next to the URL; there is no default, so null means it was never set.
	 */
	private String target_;

	/**
	 * @see com.raltetix.xweb.xmenu.entities.SimpleMenuItem#SimpleMenuItem(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public ExternalLinkMenuItem(String id, String title, String url) {
		super(id, title, url);

	}

	/**
	 * Standard HB empty constructor
	 */
	public ExternalLinkMenuItem() {
		super();
	}

	/**
	 * @return the target_
	 */
	@Column(name = "TARGET_LINK")
	public String getTarget() {
		return target_;
	}

	/**
	 * @param target
	 *            the target to set
	 */
	public void setTarget(String target) {
		this.target_ = target;
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		ExternalLinkMenuItem clonedItem = (ExternalLinkMenuItem) super.clone();
		// The target is set on the object returned by super.clone; sharing the String is harmless
		// because strings are immutable.
		clonedItem.setTarget(this.getTarget());
		return clonedItem;
	}

}
