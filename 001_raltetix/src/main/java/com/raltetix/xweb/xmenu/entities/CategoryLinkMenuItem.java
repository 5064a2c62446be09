/*
 * Menu entry stored under the CATEGORY discriminator that links to a document Category through
 * CATEGORY_ID and is visible to a user only when that category grants them read access.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.xweb.hibernateentities.messages.Permission;
import com.raltetix.xweb.users.User;

import java.util.Iterator;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.ForeignKey;

@Entity
@DiscriminatorValue("CATEGORY")
public class CategoryLinkMenuItem extends SimpleMenuItem {

	private static final long serialVersionUID = 3412877453538006436L;

	/**
	 * Starts as an empty Category, so getCategory is not null on a new item.
	 */
	private Category category_ = new Category();

	/**
	 * @see com.raltetix.xweb.xmenu.entities.SimpleMenuItem#SimpleMenuItem(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public CategoryLinkMenuItem(String id, String title, String url) {
		super(id, title, url);

	}

	/**
	 * Standard HB empty constructor
	 */
	public CategoryLinkMenuItem() {
		super();
	}

	/**
	 * Returns true on the first read permission that matches the user and false if none does,
	 * including when the category has no permissions. GROUP principals match through one of the
	 * user's groups, and any other principal type matches the user's toString, both ignoring case.
	 * For example, a read permission for group Editors matches a user in group editors.
	 */
	public boolean isItemVisible(User user) {
		Iterator it = category_.getAllPermissions().iterator();
		while (it.hasNext()) {
			Permission permission = (Permission) it.next();

			// The type check is case-sensitive: only the exact text GROUP takes the group branch.
			if (permission.getPrincipalType().equals("GROUP")) {
				// A group permission grants read access if the user belongs to that group
				for (Iterator i = user.getAssociatedGroups().iterator(); i.hasNext();) {
					String groupName = (String) i.next();
					if (permission.isReadPermission() && (permission.getPrincipal().equalsIgnoreCase(groupName))) {
						return true;
					}
				}
			} else {
				if (permission.isReadPermission() && (permission.getPrincipal().equalsIgnoreCase(user.toString()))) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * @return the category_
	 */
	@ManyToOne(targetEntity = Category.class)
	@JoinColumn(name = "CATEGORY_ID")
	@ForeignKey(name = "FK_MENUITEMS_CATEGORY")
	public Category getCategory() {
		return category_;
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(Category category) {
		this.category_ = category;
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		CategoryLinkMenuItem clonedItem = (CategoryLinkMenuItem) super.clone();
		clonedItem.setCategory(this.getCategory());
		return clonedItem;
	}

}
