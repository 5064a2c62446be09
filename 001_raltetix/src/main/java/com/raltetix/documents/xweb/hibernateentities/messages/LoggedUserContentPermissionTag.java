/*
 * Decides whether a conditional tag body is shown, based on whether the logged user holds a
 * permission on one content item, optionally a write permission. getContentPermissions loads the
 * content by id and copies its permission set while the Hibernate session is still open;
 * evaluateCondition then scans that copy. A GROUP permission matches on the user's group names,
 * any other type on a LoggedUser's id, and with write_ set the match must also allow writing.
 * Nested subclasses fill contentId and write from evaluated expressions or directly.
 */
package com.raltetix.documents.xweb.hibernateentities.messages;

import com.raltetix.utils.tags.ConditionalTag;
import com.raltetix.xweb.hibernateentities.messages.Permission;
import com.raltetix.xweb.hibernateentities.messages.WFContent;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Checks if user has read or/and write permission on referenced content
 */
public abstract class LoggedUserContentPermissionTag extends ConditionalTag {

	private static final long serialVersionUID = 1L;

	private String contentIdExpression_ = "";
	private String contentId_ = "";
	/**
	 * False means any matching permission suffices; true also needs write permission.
	 */
	private boolean write_ = false;
	
	private static final Logger logger_ = Logger
			.getLogger(LoggedUserContentPermissionTag.class.getName());
	
	@SuppressWarnings("unchecked")
	private Set getContentPermissions() {
		try {
			Session session = DataSourcesManager.getInstance().getHibernateSession();
			try {
				WFContent content = (WFContent) session.get(WFContent.class, Integer.valueOf(contentId_));
				// Copying reads the whole collection before the session closes, so the set can be
				// iterated after it is closed.
				return  new HashSet(content.getPermissions());
			} finally {
				session.close();
			}
			
		} catch (HibernateException he) {
			logger_.error(he);
		} catch (Exception e) {
			logger_.error(e);
		}
		// Any failure, such as a non-numeric id or missing content, returns null, which the caller
		// treats as having no permissions.
		return null;
	}

	/**
	 * Evaluates the test condition.
	 */
	@SuppressWarnings("unchecked")
	protected boolean evaluateCondition() {
		User user = (User) pageContext.getSession().getAttribute("LOGGED_USER");
		if (user == null) {
			logger_.debug("LOGGED_USER attribute was null");
			return false;
		}
		Set set = getContentPermissions();
		if(set == null)
		{
			logger_.debug("Non \u00e8 associato nessun permesso al contenuto " +contentId_);
			return false;
		}
		// The first matching permission decides; the order of the set does not change the result.
		Iterator i = set.iterator();
		while (i.hasNext()) {
			Permission currentPermission = (Permission) i.next();
			if ("GROUP".equals(currentPermission.getPrincipalType())) {
				Set userGroups = user.getAssociatedGroups();
				Iterator groups = userGroups.iterator();
				while (groups.hasNext()) {
					String element = (String) groups.next();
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
		logger_.debug("L'utente " + user + " non ha i permessi per vedere il contenuto " + contentId_);
		return false;
	}
	
	
	/**
	 * Version of the tag for JSP 1.2, evaluating its attributes as expressions.
	 */
	public static class LoggedUserContentPermissionTag_12 extends LoggedUserContentPermissionTag {

		private String contentIdExpr_;
		private String writeExpr_;
		
		/**
		 * Compute and set all the expressions into the tag's fields.
		 */
		protected void evaluateExpressions() throws JspException {
			super.contentId_ = (String) ExpressionEvaluatorManager.evaluate("contentId",
					contentIdExpr_, String.class, this, pageContext);
			// Without a write expression write_ is reset to false, so a reused tag instance keeps
			// no earlier value.
			if (writeExpr_ != null)
				super.write_ = (Boolean) ExpressionEvaluatorManager.evaluate("write",
						writeExpr_, Boolean.class, this, pageContext);
			else
				super.write_ = false;
		}

		public void setContentId(String contentId) {
			contentIdExpr_ = contentId;
		}

		public void setWrite(String write) {
			writeExpr_ = write;
		}

	}

	/**
	 * Version of the tag for JSP >= 2.0.
	 */
	public static class LoggedUserContentPermissionTag_20 extends LoggedUserContentPermissionTag {

		public void setContentId(String contentId) {
			super.contentId_ = contentId;
		}

		/**
		 * The Boolean is unboxed into the primitive write_ field.
		 */
		public void setWrite(Boolean write) {
			super.write_ = write;
		}


	}

	
	
}
