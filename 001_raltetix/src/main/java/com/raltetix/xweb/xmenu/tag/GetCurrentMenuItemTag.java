/*
 * Tag that looks up the currently expanded menu item and stores it as a page-scope attribute. It
 * pins the menu id to "/" and then lets the superclass evaluate its expressions. It also evaluates
 * its own var expression, so doStartTag publishes the expanded item under the attribute name that
 * var gives.
 */
package com.raltetix.xweb.xmenu.tag;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class GetCurrentMenuItemTag extends XMenuTag {
	private static final long serialVersionUID = -8249964696223060277L;
	
	private String var_;

	@Override
	protected void evaluateExpressions() throws Exception {
		// Set before super.evaluateExpressions() so the inherited evaluation already sees the "/"
		// menu id.
		setMenuId("/");

		super.evaluateExpressions();
		var_ = (String) ExpressionEvaluatorManager.evaluate("var", var_,
				String.class, this, pageContext);
	}

	@Override
	public int doStartTag(MenuItemStateBean stateBean, MenuItemWrapper wrapper) throws JspException {
		// The state bean returns null when no item is expanded or the user may not see it, so the
		// attribute may be set to null.
		pageContext.setAttribute(var_, stateBean.getExpandedItem());
		return EVAL_PAGE;
	}

	public String getVar() {
		return var_;
	}

	public void setVar(String var) {
		this.var_ = var;
	}
	

}
