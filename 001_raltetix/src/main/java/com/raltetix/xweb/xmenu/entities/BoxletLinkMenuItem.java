/*
 * Menu entry stored under the BOXLET discriminator that links to a Boxlet through the composite
 * CONTAINER_NAME and CONTAINER_TYPE join columns, adding only that link on top of SimpleMenuItem.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.ForeignKey;

@Entity
@DiscriminatorValue("BOXLET")
public class BoxletLinkMenuItem extends SimpleMenuItem {

	private static final long serialVersionUID = 3412877453538006436L;

	/**
	 * Starts as an empty Boxlet, so getBoxlet on a new item is not null until setBoxlet(null) is
	 * called.
	 */
	private Boxlet boxlet_ = new Boxlet();

	/**
	 * @see com.raltetix.xweb.xmenu.entities.SimpleMenuItem#SimpleMenuItem(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public BoxletLinkMenuItem(String id, String title, String url) {
		super(id, title, url);

	}

	/**
	 * Standard HB empty constructor
	 */
	public BoxletLinkMenuItem() {
		super();
	}

	/**
	 * @return the boxlet_
	 */
	@ManyToOne(targetEntity = Boxlet.class)
	@JoinColumns({ @JoinColumn(name = "CONTAINER_NAME"), @JoinColumn(name = "CONTAINER_TYPE")
	})
	@ForeignKey(name = "FK_MENUITEMS_BOXLET")
	public Boxlet getBoxlet() {
		return boxlet_;
	}

	/**
	 * @param boxlet
	 *            the boxlet to set
	 */
	public void setBoxlet(Boxlet boxlet) {
		this.boxlet_ = boxlet;
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		BoxletLinkMenuItem clonedItem = (BoxletLinkMenuItem) super.clone();
		// The copy points at the same Boxlet object as the original; the Boxlet itself is not
		// duplicated.
		clonedItem.setBoxlet(this.getBoxlet());
		return clonedItem;
	}

}
