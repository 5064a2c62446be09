/*
 * Base entity for persisted menu items: every subclass shares the TB_MENU_ITEMS table, is told
 * apart by the ITEM_TYPE column and uses a read-write second-level cache. It holds the common
 * columns, a nullable parent link and an eagerly loaded set of groups. Adding groups pushes them
 * up to every ancestor and, by default, down to every mapped descendant, while removing only goes
 * down. Subclasses supply clone and renameChildren, and getChildren drives both propagation and
 * position.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.utils.hibernate.CustomStringBooleanType;
import com.raltetix.xweb.hibernateentities.groups.Group;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;

@TypeDefs({@TypeDef(name = "tfBoolean", typeClass = CustomStringBooleanType.class)
})
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "ITEM_TYPE", discriminatorType = DiscriminatorType.STRING)
@Table(name = "TB_MENU_ITEMS")
public abstract class HibernateMappedMenuItem extends MenuItemSupport implements Serializable {

	private String id_;

	private String title_;

	private String url_;

	private String languageId_;

	private String icon1_;

	private String icon2_;

	private boolean marked_;

	private boolean enabled_;

	private HibernateMappedMenuItem parent_;

	private String itemType_;

	private Set permissions_ = new HashSet();

	/**
	 * Constructor, sets menu item id, title and url
	 */
	public HibernateMappedMenuItem(String id, String title, String url) {
		this.id_ = id;
		this.title_ = title;
		this.url_ = url;

		// Initialization of some values
		this.enabled_ = true;
		// Only this constructor sets these defaults; the empty one used by Hibernate leaves
		// enabled false until the column value is loaded.
		this.marked_ = false;
	}

	/**
	 * Empty constructor required by hibernate
	 */
	public HibernateMappedMenuItem() {
	}

	@Id
	@Column(name = "MENU_ITEM_ID")
	public String getId() {
		return id_;
	}

	public void setId(String id) {
		this.id_ = id;
	}

	@Column(name = "MENU_ITEM_TITLE")
	public String getTitle() {
		return title_;
	}

	public void setTitle(String title) {
		this.title_ = title;
	}

	@Column(name = "URL")
	public String getUrl() {
		return url_;
	}

	public void setUrl(String url) {
		this.url_ = url;
	}

	@Column(name = "LANGUAGE_ID")
	public String getLanguageId() {
		return languageId_;
	}

	public void setLanguageId(String languageId) {
		this.languageId_ = languageId;
	}

	@Type(type = "tfBoolean")
	@Column(name = "MARKED")
	public boolean isMarked() {
		return marked_;
	}

	public void setMarked(boolean marked) {
		this.marked_ = marked;
	}

	@Type(type = "tfBoolean")
	@Column(name = "ENABLED")
	public boolean isEnabled() {
		return enabled_;
	}

	public void setEnabled(boolean enabled) {
		this.enabled_ = enabled;
	}

	/**
	 * @return the icon1_
	 */
	@Column(name = "ICON1")
	public String getIcon1() {
		return icon1_;
	}

	/**
	 * @param icon1
	 *            the icon1 to set
	 */
	public void setIcon1(String icon1) {
		this.icon1_ = icon1;
	}

	/**
	 * @return the icon2
	 */
	@Column(name = "ICON2")
	public String getIcon2() {
		return icon2_;
	}

	/**
	 * @param icon2
	 *            the icon2 to set
	 */
	public void setIcon2(String icon2) {
		this.icon2_ = icon2;
	}

	/**
	 * @return the parent_
	 */
	@ManyToOne(cascade = { CascadeType.REFRESH
	})
	@JoinColumn(name = "PARENT", nullable = true)
	public HibernateMappedMenuItem getParent() {
		return parent_;
	}

	/**
	 * @param parent
	 *            the parent to set
	 */
	protected void setParent(HibernateMappedMenuItem parent) {
		this.parent_ = parent;
	}

	@ManyToMany(targetEntity = Group.class, fetch = FetchType.EAGER)
	@JoinTable(name = "TB_MENU_ITEM_GROUP", joinColumns = @JoinColumn(name = "MENU_ITEM_ID"), inverseJoinColumns = @JoinColumn(name = "GROUP_ID"))
	public Set getPermissions() {
		return permissions_;
	}

	public void setPermissions(Set permissions) {
		this.permissions_ = permissions;
	}

	public void addPermission(Group group) {
		addPermission(group, true);
	}

	public void addPermission(Group group, boolean propagateToChildren) {
		// This early return ends the recursion: the parent call, and each child's call back up to
		// this item, find the group already present and stop.
		if (getPermissions().contains(group)) {
			return;
		}

		getPermissions().add(group);

		// Ancestors get the group without propagating down. For a chain a-b-c, adding to c also
		// adds to b and a, but not to b's other children.
		if (getParent() != null && getParent() instanceof HibernateMappedMenuItem) {
			getParent().addPermission(group, false);
		}

		// Children receive propagateToChildren=true, so the whole mapped subtree gets the group.
		// Children that are not HibernateMappedMenuItem, such as the administration wrappers, are
		// skipped along with their subtrees.
		if (propagateToChildren) {

			for (Iterator i = getChildren().iterator(); i.hasNext();) {
				MenuItem child = (MenuItem) i.next();
				if (child instanceof HibernateMappedMenuItem) {
					((HibernateMappedMenuItem) child).addPermission(group, propagateToChildren);
				}
			}
		}
	}

	public void addPermissions(Set permissions) {
		addPermissions(permissions, true);
	}

	public void addPermissions(Set permissions, boolean propagateToChildren) {
		// The early return fires only when every group is already present. A partly present set is
		// added again, with the set ignoring duplicates, and propagation goes on as in
		// addPermission.
		if (getPermissions().containsAll(permissions)) {
			return;
		}

		getPermissions().addAll(permissions);

		if (getParent() != null && getParent() instanceof HibernateMappedMenuItem) {
			getParent().addPermissions(permissions, false);
		}

		if (propagateToChildren) {
			for (Iterator i = getChildren().iterator(); i.hasNext();) {
				MenuItem child = (MenuItem) i.next();
				if (child instanceof HibernateMappedMenuItem) {
					((HibernateMappedMenuItem) child).addPermissions(permissions, propagateToChildren);
				}
			}
		}
	}

	public void removePermission(Group group) {
		// Removal has no early return and goes only down the mapped subtree, so ancestors keep the
		// group.
		getPermissions().remove(group);

		// DO NOT REMOVE PERMISSIONS TO PARENT CATEGORY

		for (Iterator i = getChildren().iterator(); i.hasNext();) {
			Object child = i.next();
			if (child instanceof HibernateMappedMenuItem) {
				((HibernateMappedMenuItem) child).removePermission(group);
			}
		}
	}

	@Transient
	public int getPosition() {
		// Position is the 1-based index in the parent's children, found with indexOf and so with
		// equals: the third child has index 2 and returns 3.
		if (getParent() != null) {
			// Position refers to the place in the children array
			int pos = getParent().getChildren().indexOf(this);
			// If this item is not found among its parent's children, the data is inconsistent, and
			// this is reported as an ArrayIndexOutOfBoundsException naming the item id.
			if (pos == -1) {
				throw new ArrayIndexOutOfBoundsException(new StringBuilder("MenuItem ").append(getId()).append(
						" non trovato tra i figli del suo parent, possibile inconsistenza nei dati").toString());
			}

			// Positions start at 1
			return pos + 1;
		}
		// this is a root element
		return 1;
	}

	@Transient
	public String getRelativeId() {
		// Returns the last segment of the slash-separated id, so admin/news gives news. An id with
		// no slash gives an empty string, and a null id gives null.
		return StringUtils.substringAfterLast(getId(), "/");
	}

	public abstract Object clone() throws CloneNotSupportedException;

	public void rename(String newMenuItemId) {
		// renameChildren runs after the id changes, so it reads the new id.
		this.setId(newMenuItemId);
		renameChildren();
	}

	protected abstract void renameChildren();

	/**
	 * Concretes sub-classes can override this method.
	 * 
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getDescription()
	 */
	@Transient
	public String getDescription() {
		return null;
	}

	/**
	 * @return the itemType_
	 */
	@Column(name = "ITEM_TYPE", insertable = false, updatable = false)
	public String getItemType() {
		// Mapped read-only onto the discriminator column, so it reflects the type Hibernate wrote,
		// and setItemType is never saved.
		return itemType_;
	}

	/**
	 * @param itemType
	 *            the itemType to set
	 */
	public void setItemType(String itemType) {
		itemType_ = itemType;
	}
}
