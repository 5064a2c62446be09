/*
 * Exposes the administration root of the menu tree, an entity stored under the ADMIN discriminator
 * whose children are built from the Module entities instead of menu-table rows. getChildren loads
 * every module ordered by title and turns each into an AdminModuleMenuItem numbered from 1. That
 * list is kept in the modules-and-functions cache under adminMenuItems, and each call wraps it
 * anew. The wrappers forward to the module item but report this item as parent and prefix its id.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.xweb.cachemgr.Cache;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.modules.hibernateentities.Module;
import com.raltetix.xweb.users.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

@Entity
@DiscriminatorValue("ADMIN")
public class AdministrationMenuItem extends HibernateMappedMenuItem {

	private static final long serialVersionUID = 8795448014358521302L;

	private static final String DATASOURCE = "hibernateXWeb";

	private static final Logger logger_ = Logger.getLogger(AdministrationMenuItem.class);

	/**
	 * @see com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem#HibernateMappedMenuItem(String,
	 *      String, String)
	 */
	public AdministrationMenuItem(String id, String title, String url) {
		super(id, title, url);
	}

	/**
	 * Hibernate needs an empty constructor
	 * 
	 */
	public AdministrationMenuItem() {
	}

	/**
	 * Children of the administration menuitem correspond to modules objects retrieved from the lower level
	 * modules configuration system
	 * 
	 * @see com.raltetix.xweb.xmenu.entities.MenuItem#getChildren()
	 */
	@Transient
	public List getChildren() {
		Cache cache = Module.getModulesAndFunctionsCache();

		// The cached list is shared by every administration item and holds module items without
		// any parent link, so the wrappers below are rebuilt on each call rather than stored.
		List children = (List) cache.get("adminMenuItems", true);

		if (children == null) {

			children = new LinkedList();

			try {
				// A separate session is opened on the hibernateXWeb data source and closed in the
				// finally block even if the query throws.
				Session session = DataSourcesManager.getInstance().getHibernateSession(DATASOURCE);
				try {
					Criteria criteria = session.createCriteria(Module.class);
					criteria.addOrder(Order.asc("title"));

					Iterator modules = criteria.list().iterator();
					// Positions follow title order and start at 1, matching the 1-based positions
					// of mapped items: modules titled Blog, News and Users get 1, 2 and 3.
					int i = 1;

					while (modules.hasNext()) {
						Module module = (Module) modules.next();

						children.add(new AdminModuleMenuItem(module, i++));
					}
				} finally {
					session.close();
				}

				cache.put("adminMenuItems", children);

			} catch (Exception e) {
				logger_.error("Error loading children", e);
				// On failure the error is logged and null is stored under the key. This call still
				// goes on and wraps whatever modules were added before the exception, possibly
				// none.
				cache.put("adminMenuItems", null);
			}
		}

		// Wrapping children that belong to the administration items in order to have their parent properly set
		if (children != null) {
			List properChildren = new ArrayList(children.size());
			Iterator i = children.iterator();

			while (i.hasNext()) {

				AdminModuleMenuItem adminModuleItem = (AdminModuleMenuItem) i.next();
				properChildren.add(new AdminModuleMenuItemWrapper(adminModuleItem));
			}

			return properChildren;
		}

		return Collections.EMPTY_LIST;
	}

	/**
	 * An inner class, so each wrapper reaches the enclosing administration item for its parent and
	 * id prefix. It implements MenuItem directly and is not a HibernateMappedMenuItem, so
	 * permission propagation in the base class skips these children.
	 */
	private class AdminModuleMenuItemWrapper implements MenuItem {

		private AdminModuleMenuItem wrappedObject_;

		public AdminModuleMenuItemWrapper(AdminModuleMenuItem object) {
			this.wrappedObject_ = object;
		}

		public String getId() {
			// The full id is this item's id, a slash and the module id, so parent admin and module
			// news give admin/news. A null parent id turns into the text null through
			// String.valueOf.
			return new StringBuilder(String.valueOf(AdministrationMenuItem.this.getId())).append("/").append(
					wrappedObject_.getId()).toString();
		}

		public boolean isRoot() {
			return wrappedObject_.isRoot();
		}

		public int getPosition() {
			return wrappedObject_.getPosition();
		}

		public boolean equals(Object obj) {
			return wrappedObject_.equals(obj);
		}

		public List getChildren() {
			return wrappedObject_.getChildren();
		}

		public boolean getHasChildren() {
			return wrappedObject_.getHasChildren();
		}

		public String getIcon1() {
			return wrappedObject_.getIcon1();
		}

		public String getIcon2() {
			return wrappedObject_.getIcon2();
		}

		public MenuItem getItem(String relativeItemId) {
			return wrappedObject_.getItem(relativeItemId);
		}

		public String getLanguageId() {
			return wrappedObject_.getLanguageId();
		}

		public MenuItem getParent() {
			return AdministrationMenuItem.this;
		}

		public Set getPermissions() {
			return wrappedObject_.getPermissions();
		}

		public String getRelativeId() {
			return wrappedObject_.getRelativeId();
		}

		public String getTitle() {
			return wrappedObject_.getTitle();
		}

		public String getDescription() {
			return wrappedObject_.getDescription();
		}

		public String getUrl() {
			return wrappedObject_.getUrl();
		}

		public int hashCode() {
			return wrappedObject_.hashCode();
		}

		public boolean isEnabled() {
			return wrappedObject_.isEnabled();
		}

		public boolean isItemVisible(User user) {
			return wrappedObject_.isItemVisible(user);
		}

		public boolean isMarked() {
			return wrappedObject_.isMarked();
		}

		public String toString() {
			return wrappedObject_.toString();
		}

		public String getI18nBundleName() {
			return wrappedObject_.getI18nBundleName();
		}
	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem#renameChildren()
	 */
	protected void renameChildren() {

	}

	/**
	 * @see com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// The copy is filled field by field through setters, has no parent, and takes no children
		// since those come from the module query.
		AdministrationMenuItem clonedItem = new AdministrationMenuItem();

		clonedItem.setId(this.getId());
		clonedItem.setTitle(this.getTitle());
		clonedItem.setIcon1(this.getIcon1());
		clonedItem.setIcon2(this.getIcon2());
		clonedItem.setLanguageId(this.getLanguageId());
		clonedItem.setMarked(this.isMarked());
		// addPermissions propagates to children, so this call runs getChildren and may trigger the
		// module query. The groups are added into the copy's own set, not shared with this item's
		// set.
		clonedItem.addPermissions(this.getPermissions());
		clonedItem.setEnabled(this.isEnabled());
		clonedItem.setUrl(this.getUrl());
		clonedItem.setTitle(this.getTitle());

		return clonedItem;
	}
}
