package com.raltetix.xweb.xmenu.entities;

import com.raltetix.xweb.i18n.I18nSystem;
import com.raltetix.xweb.modules.hibernateentities.Module;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Non-persistent MenuItem used for presentation the administration modules tree
 * <br>
 * This class is package protected, it is only accessible from {@link AdministrationMenuItem}
 * 
 */
class AdminModuleMenuItem extends MenuItemSupport implements Serializable {

	private static final long serialVersionUID = 4509989256230723790L;

	private Module module_;

	private int position_;

	private Set permissions_;

	/**
	 * position is the 1-based rank given by the caller; AdministrationMenuItem numbers modules in
	 * title order starting at 1.
	 */
	public AdminModuleMenuItem(Module module, int position) {
		this.module_ = module;
		this.position_ = position;
		// Permissions are read from the module once, here; getPermissions returns this stored
		// reference and does not ask the module again.
		this.permissions_ = this.module_.getPermissions();
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getId()
	 */
	public String getId() {
		return module_.getId();
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getPosition()
	 */
	public int getPosition() {
		return position_;
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getTitle()
	 */
	public String getTitle() {
		return module_.getTitle();
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getDescription()
	 */
	public String getDescription() {
		return module_.getDescription();
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getIcon1()
	 */
	public String getIcon1() {
		return module_.getIcon1();
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getIcon2()
	 */
	public String getIcon2() {
		return module_.getIcon2();
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getParent()
	 */
	public MenuItem getParent() {
		// Always null: AdministrationMenuItem wraps each item so that the parent and the prefixed
		// id come from the wrapper.
		return null;
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getUrl()
	 */
	public String getUrl() {
		return module_.getAdminUri();
	}

	/**
	 * Administration children items are retrieved through a proper wrapper that wraps
	 * {@link AdminModuleMenuItem}
	 * 
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getChildren()
	 */
	public List getChildren() {
		// Module entries are leaves and never have child items.
		return Collections.EMPTY_LIST;
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isMarked() {
		return false;
	}

	/**
	 * The relative id is the whole module id, not the part after the last "/" as in the mapped
	 * items.
	 */
	public String getRelativeId() {
		return module_.getId();
	}

	public Set getPermissions() {
		return permissions_;
	}

	public String getLanguageId() {
		return "it";
	}

	@Override
	public String getI18nBundleName() {
		return I18nSystem.getInstance().getAdminBundleName();
	}
}
