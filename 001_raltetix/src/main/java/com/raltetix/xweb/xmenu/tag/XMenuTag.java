/*
 * Abstract base for menu tags that loads the menu tree and passes one subtree to a subclass for
 * rendering. evaluateExpressions normalizes menuId, datasource, expandId and depth into paths and
 * numbers. initializeState builds a MenuItemStateBean from the logged user, JSTL locale, expandId
 * and admin flag. doStartTag refreshes the bean and loads the root item "/" from the named
 * datasource's Hibernate session. It then sets the admin flag and calls the abstract doStartTag
 * with the item for menuId.
 */
package com.raltetix.xweb.xmenu.tag;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.AbstractUIComponentTag;
import com.raltetix.xweb.i18n.I18nSystem;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;
import com.raltetix.xweb.xmenu.entities.MenuItem;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.hibernate.Session;

/**
 * <p>
 * Description: XMenu tag abstract class
 * </p>
 * <p>
 * Attribute description: <br>
 * <br>
 * <li>menuId: string<br>
 * Id of the root menu item
 * <li>datasourceName: string<br>
 * Optional datasource to fetch menu
 * </p>
 */

public abstract class XMenuTag extends AbstractUIComponentTag {

	private static final long serialVersionUID = -2007128674641493163L;

	private static final Logger logger_ = Logger.getLogger(XMenuTag.class);

	// Default value for menu_ id
	public static final String DEFAULT_ID = "XMENU_DEFAULT_ID";

	// Id of the root menu_ item
	private String menuId_;

	/** name of the datasource */
	private String datasource_;

	/**
	 * After evaluateExpressions this holds a path at or below menuId, as computed by
	 * checkExpandId.
	 */
	private String expandId_;

	private String depthExpr_;

	/**
	 * Evaluated depth; null means no limit, reported as -1 by internalGetDepth.
	 */
	private Integer depth_;

	/**
	 * Passed into the state bean in initializeState; subclasses may set it before that.
	 */
	protected boolean adminFlag_ = false;

	public AbstractComponentStateBean initializeState() throws JspException {
		// Looked up across all scopes, so the user may be null when nobody is logged in.
		User loggedUser = (User) pageContext.findAttribute("LOGGED_USER");
		Locale l = (Locale) Config.find(pageContext, "javax.servlet.jsp.jstl.fmt.locale");
		MenuItemStateBean state = new MenuItemStateBean(loggedUser, expandId_, adminFlag_, l);
		return state;
	}

	// ------------------------------------------------------------------------------------

	public int doStartTag(AbstractComponentStateBean componentState) throws JspException {
		MenuItemStateBean state = (MenuItemStateBean) componentState;
		User loggedUser = (User) pageContext.findAttribute("LOGGED_USER");
		state.setUser(loggedUser);
		Locale l = (Locale) Config.find(pageContext, "javax.servlet.jsp.jstl.fmt.locale");
		state.setLocale(l);
		try {
			Session session = DataSourcesManager.getLocalInstance().getHibernateSession(this.getDatasourceName());
			// Menu ids are paths under the root id "/", which is why evaluateExpressions prefixes
			// menuId with "/".
			MenuItem rootItem = (MenuItem) session.get(HibernateMappedMenuItem.class,
					"/");
			state.setRoot(rootItem);
			// Only on a new state bean, the item whose URL matches the request path is expanded,
			// e.g. URI "/app/pages/a.jsp" with context "/app" gives "/pages/a.jsp".
			if (isStateBeanNew()) {
				HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
				String requestedPage = StringUtils.removeStart(request.getRequestURI(), request.getContextPath());
				state.setExpandedItemWithUrl(requestedPage);
			}
			// The root is marked admin only when the page's admin flag is on and the user has an
			// admin function; otherwise it is explicitly cleared.
			if (I18nSystem.isAdminFlagOn(pageContext) && I18nSystem.hasAdminFunction(loggedUser, session)) {
				state.getRoot().setAdminFlag(true);
			} else {
				state.getRoot().setAdminFlag(false);
			}
			return doStartTag(state, state.getRoot().getItem(menuId_));
		} catch (Exception ee) {
			logger_.error("Error message: " + ee.getMessage(), ee);
			throw new JspException(ee);
		}
	}

	public abstract int doStartTag(MenuItemStateBean componentState, MenuItemWrapper rootItem) throws JspException;

	public int doEndTag(AbstractComponentStateBean componentState) throws JspException {
		// Clears per-use state so the handler can be reused, then lets the rest of the page run.
		releaseState();
		return EVAL_PAGE;
	}

	// Get Id of the root menu_ item
	public String getMenuId() {
		return menuId_;
	}

	// Set Id of the root menu_ item
	public void setMenuId(String id) {
		menuId_ = id;
	}

	// Get name of the datasource
	public String getDatasourceName() {
		return datasource_;
	}

	// Set name of the datasource
	public void setDatasourceName(String datasource) {
		datasource_ = datasource;
	}

	protected void evaluateExpressions() throws Exception {
		super.evaluateExpressions();
		// A tag without an id gets DEFAULT_ID.
		if (this.getId() == null)
			this.setId(DEFAULT_ID);
		menuId_ = (String) ExpressionEvaluatorManager.evaluate("menuId", menuId_, String.class, this, pageContext);
		// An empty menuId becomes null, and "main" becomes "/main", while "/main" is kept.
		if (menuId_ == null || menuId_.length() == 0)
			menuId_ = null;
		else if (!menuId_.startsWith("/"))
			menuId_ = "/" + menuId_;
		if (datasource_ != null)
			datasource_ = (String) ExpressionEvaluatorManager.evaluate("datasourceName", datasource_, String.class,
					this, pageContext);
		if (expandId_ != null) {
			expandId_ = (String) ExpressionEvaluatorManager.evaluate("expandId", expandId_, String.class, this,
					pageContext);
		}
		// Runs even without an expandId, so expandId_ then defaults to menuId.
		expandId_ = this.checkExpandId();
		if (depthExpr_ != null) {
			// A numeric result is truncated to int; anything else is parsed from its text, so "3"
			// gives 3 and a non-numeric value throws NumberFormatException.
			Object temp = ExpressionEvaluatorManager.evaluate("depth", depthExpr_, Object.class, this, pageContext);
			if (temp instanceof Number) {
				depth_ = new Integer(((Number) temp).intValue());
			} else {
				depth_ = new Integer(temp.toString());
			}
		}
	}

	// ------------------ releaseState ------------------------------------
	/**
	 * Called on a tag handler to release state.
	 * 
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag
	 */
	protected void releaseState() {
		// menuId_ and adminFlag_ are not cleared here.
		super.releaseState();
		datasource_ = null;
		depthExpr_ = null;
		depth_ = null;
		expandId_ = null;

	}

	public void setDepth(String depth) {
		depthExpr_ = depth;
	}

	public String getDepth() {
		return depthExpr_;
	}

	public int internalGetDepth() {
		if (depth_ == null) {
			return -1;
		}
		return depth_.intValue();
	}

	public void internalSetDepth(int depth) {
		depth_ = new Integer(depth);
	}

	public String getExpandId() {
		return expandId_;
	}

	public void setExpandId(String expandId) {
		this.expandId_ = expandId;
	}

	private String checkExpandId() throws JspException {
		// With menuId "/main": an empty expandId gives "/main", "sub" gives "/main/sub",
		// "/main/sub" is kept and "/other" throws; with no menuId, "sub" gives "/sub".
		if (expandId_ == null || expandId_.equals("")) {
			return getMenuId();
		}
		if (!expandId_.startsWith("/")) {
			return (getMenuId() == null ? "" : getMenuId()) + "/" + expandId_;
		} else {
			if (getMenuId() != null && !expandId_.startsWith(getMenuId())) {
				throw new JspException("ExpandId is not a sub-tree of menuId");
			} else {
				return expandId_;
			}
		}
	}
}
