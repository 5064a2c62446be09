/*
 * Writes to the page how many documents the logged user may see in one category and all its
 * descendant categories. doEndTag opens a Hibernate session, loads the category from the
 * categoryId attribute and walks its child tree, adding one HQL count query per category; that
 * query is narrowed by the clauses and parameters that LoggedUserMessagesFilter builds for the
 * user. In "browser" view mode disabled categories and everything below them are skipped; any
 * other mode counts the whole tree. The two nested subclasses only differ in how the attributes
 * are set: the first evaluates the categoryId expression itself at start tag, the second takes
 * values as given.
 */
package com.raltetix.documents.xweb.hibernateentities.messages;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.xweb.hibernateentities.messages.LoggedUserMessagesFilter;
import com.raltetix.xweb.hibernateentities.messages.Permission;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.type.TypeFactory;

public abstract class AuthoryzedDocumentsNumberTag extends TagSupport {
	private static final long serialVersionUID = 1L;

	private String categoryId = "";
	private String viewMode = "";
	
	private static final Logger logger_ = Logger
			.getLogger(AuthoryzedDocumentsNumberTag.class.getName());

	public int doEndTag() {
		try {
			Session session = DataSourcesManager.getInstance().getHibernateSession();
			try {
				
				// An empty or non-numeric categoryId throws NumberFormatException here, and a
				// missing category makes the counting throw; both land in the generic catch, so
				// nothing is written.
				Category category = (Category) session.get(Category.class, Integer.valueOf(categoryId));
				int count = 0;
				// The match is exact and case-sensitive; the default empty viewMode, or any other
				// value, selects the manager count.
				if ("browser".equals(viewMode)){
					count = getDocumentCount(category, session);
				}else{
					count = getDocumentCountManager(category, session);
				}
			   	pageContext.getOut().write(String.valueOf(count));
			} finally {
				// The session is closed even when the count or the write throws. EVAL_PAGE is
				// returned whether or not the write succeeds.
				session.close();
			}
			return EVAL_PAGE;
		} catch (HibernateException he) {
			logger_.error("error", he);
		} catch (Exception e) {
			logger_.error("error", e);
		}
	    return EVAL_PAGE;
	}
		
	public int getDocumentCount(Category category, Session session){
		int documentCount = 0;
		// A disabled category adds 0 and its subtree is not visited, even its enabled children.
		// Example: enabled root with 3 documents, disabled child with 5, and that child's enabled
		// child with 2 gives 3 here and 10 in the manager count.
		if (category.isEnabled()) {
			documentCount = getAuthorizedDocumentSize(category, session);
			// recursive call for all children
			if (category.getChildren().size() > 0) {
				Iterator iter = category.getChildren().iterator();
				while (iter.hasNext()) {
					Category cat = (Category) iter.next();
					documentCount += getDocumentCount(cat, session);
				}
			}
		}	
		return documentCount;
	}
	
	
	public int getDocumentCountManager(Category category, Session session){
		int documentCount = 0;
		// No enabled check, so every category in the subtree is counted.
		documentCount = getAuthorizedDocumentSize(category, session);
		// recursive call for all children
		if (category.getChildren().size() > 0) {
			Iterator iter = category.getChildren().iterator();
			while (iter.hasNext()) {
				Category cat = (Category) iter.next();
				documentCount += getDocumentCountManager(cat, session);
			}
		}
		return documentCount;
	}
	
	public int getAuthorizedDocumentSize(Category category, Session session){
		// The user is read from the HTTP session on every call, so a tree of n categories runs n
		// queries with the same filter.
		User user = (User) pageContext.getSession().getAttribute("LOGGED_USER");
		// The trailing "and " needs the filter string to be a condition; the single positional "?"
		// takes the category id.
		String hql = "select count(*) from Category c inner join c.contents docs where c.id = ? and ";
		LoggedUserMessagesFilter filter = new LoggedUserMessagesFilter(user,
						"docs", null);
		hql += filter.getFilterString();
		Query query = session.createQuery(hql);
		Iterator params = filter.getFilterParams().iterator();
		// Position 0 is the category id, so the filter parameters are bound from 1 in the order
		// the filter returns them.
		query.setInteger(0, category.getId());
		int i = 1;
		while (params.hasNext()) {
			Object param = params.next();
			// The Hibernate type is picked from the parameter's class name.
			query.setParameter(i++, param, TypeFactory
					.heuristicType(param.getClass().getName()));
		}
		// The count comes back as a Number and is narrowed to int.
		return ((Number)query.uniqueResult()).intValue();
	}
	
	/**
	 * Returns true on the first permission that matches: a GROUP permission whose principal equals
	 * one of the user's group names, or any other type whose principal equals a LoggedUser's id. A
	 * null user or null permission set gives false.
	 */
	protected boolean hasPermission(Document document, User user) throws Exception {
		if (user == null) {
			logger_.debug("LOGGED_USER attribute was null");
			return false;
		}
		Set set = document.getPermissions();
		if(set == null)
		{
			logger_.debug("Non \u00e8 associato nessun permesso al contenuto " +categoryId);
			return false;
		}
		Iterator i = set.iterator();
		while (i.hasNext()) {
			Permission currentPermission = (Permission) i.next();
			if ("GROUP".equals(currentPermission.getPrincipalType())) {
				Set userGroups = user.getAssociatedGroups();
				Iterator groups = userGroups.iterator();
				while (groups.hasNext()) {
					String element = (String) groups.next();
					if (element.equals(currentPermission.getPrincipal()))
						return true;
				}
			} else {
				// utente
				if (user instanceof LoggedUser
						&& ((LoggedUser) user).getId().equals(
								currentPermission.getPrincipal())) {
					return true;
				}
			}
		}
		logger_.debug("L'utente " + user
				+ " non ha i permessi per vedere il contenuto ");
		return false;
	}
		
	/**
	 * Takes categoryId as an expression and evaluates it before the tag runs; viewMode is used
	 * literally.
	 */
	public static class AuthoryzedDocumentsNumberTag_12 extends
								AuthoryzedDocumentsNumberTag {

		private static final long serialVersionUID = 6082730545618832475L;

		private String categoryIdExpression_ = "";
				
		public int doStartTag() throws JspException {
			// categoryId must be evaluated here so doEndTag reads the resolved id.
			evaluateExpressions();
			return super.doStartTag();
		}

		/**
		 * Compute and set all the expressions into the tag's fields.
		 */
		protected void evaluateExpressions() throws JspException {
			super.categoryId = (String) ExpressionEvaluatorManager
					.evaluate("categoryId", categoryIdExpression_,
							String.class, this, pageContext);
		}

		public void setCategoryId(String categoryId) {
			categoryIdExpression_ = categoryId;
		}
		
		public void setViewMode(String viewMode) {
			super.viewMode = viewMode;
		}

	}

	/**
	 * Stores both attributes as given, with no expression evaluation in this class.
	 */
	public static class AuthoryzedDocumentsNumberTag_20 extends
						AuthoryzedDocumentsNumberTag {
		
		private static final long serialVersionUID = -4863506034063148880L;

		public void setCategoryId(String categoryId) {
			super.categoryId = categoryId;
		}
		
		public void setViewMode(String viewMode) {
			super.viewMode = viewMode;
		}

	}

}
