/*
 * Decides whether a conditional tag body is shown, based on whether the logged user holds a
 * permission on one category. evaluateCondition loads the category by id in a Hibernate session
 * and scans its permissions: a GROUP permission matches on the user's group names, any other type
 * on a LoggedUser's id. When write is requested, the matching permission must also carry write
 * permission. Any failure or missing user yields false, and the session is closed afterwards. The
 * nested subclasses set categoryId and write either from evaluated expressions or directly.
 */
package com.raltetix.documents.xweb.hibernateentities.messages;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.utils.tags.ConditionalTag;
import com.raltetix.xweb.hibernateentities.messages.Permission;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Checks if user has read or/and write permission on referenced category
 */

public abstract class LoggedUserCategoryPermission extends ConditionalTag {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger_ = Logger
					.getLogger(LoggedUserCategoryPermission.class);
	
	private String categoryId_;
	/**
	 * False means any matching permission suffices; true also needs write permission.
	 */
	private Boolean write_ = false;

	/**
	 * Evaluates the test condition.
	 */
	@SuppressWarnings("unchecked")
	protected boolean evaluateCondition() throws JspException {
		
		User user = (User) pageContext.getSession().getAttribute("LOGGED_USER");
		
		if (user == null) {
			logger_.debug("LOGGED_USER attribute was null");
			return false;
		}
		
		Session session = null;
		try {
			session = DataSourcesManager.getInstance().getHibernateSession();
			// A non-numeric id or a missing category throws and ends in a catch below, giving
			// false.
			Category category = (Category)session.get(Category.class, Integer.valueOf(categoryId_)); 
			Set set = category.getPermissions();
			
			if(set == null) {
				logger_.debug("Non \u00e8 associato nessun permesso al contenuto " +categoryId_);
				return false;
			}
			
			Iterator i = set.iterator();
			while(i.hasNext()) {
				Permission currentPermission = (Permission) i.next();
				if ("GROUP".equals(currentPermission.getPrincipalType())) {
					Set userGroups = user.getAssociatedGroups();
					Iterator groups = userGroups.iterator();
					while (groups.hasNext()) {
						String element = (String) groups.next();
						// Example: with write_ false, a read-only permission for group "staff"
						// grants access to a member of "staff"; with write_ true it does not.
						if (element.equals(currentPermission.getPrincipal()) && (!write_ || currentPermission.isWritePermission()))
							return true;
					}
				} else {
					// utente
					if (user instanceof LoggedUser
							&& ((LoggedUser) user).getId().equals(
									currentPermission.getPrincipal()) && (!write_ || currentPermission.isWritePermission())) {
						return true;
					}
				}
			}
			// Reached when no permission matches, including an empty permission set.
			return false;

			
		} catch (HibernateException he) {
			logger_.error(he);
			return false;
		} catch (Exception e) {
			logger_.error(e);
			return false;
		} finally {
			// session stays null when opening it threw, hence the check.
			if (session != null)
				session.close();
		}
	}
	
	
	/**
	 * Version of the tag for JSP 1.2, evaluating its attributes as expressions.
	 */
	public static class LoggedUserCategoryPermission_12 extends LoggedUserCategoryPermission {

		private String categoryIdExpr_;
		private String writeExpr_ = null;
		
		/**
		 * Compute and set all the expressions into the tag's fields.
		 */
		protected void evaluateExpressions() throws JspException {
			super.categoryId_ = (String) ExpressionEvaluatorManager.evaluate("categoryId",
					categoryIdExpr_, String.class, this, pageContext);
			// Without a write expression write_ is reset to false, so a reused tag instance keeps
			// no earlier value.
			if (writeExpr_ != null)
				super.write_ = (Boolean) ExpressionEvaluatorManager.evaluate("write",
						writeExpr_, Boolean.class, this, pageContext);
			else
				super.write_ = false;
		}

		public void setCategoryId(String categoryId) {
			categoryIdExpr_ = categoryId;
		}

		public void setWrite(String write) {
			writeExpr_ = write;
		}

	}

	/**
	 * Version of the tag for JSP >= 2.0.
	 */
	public static class LoggedUserCategoryPermission_20 extends LoggedUserCategoryPermission {

		public void setCategoryId(String categoryId) {
			super.categoryId_ = categoryId;
		}

		public void setWrite(Boolean write) {
			super.write_ = write;
		}


	}

	
}
