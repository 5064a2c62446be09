/*
 * Renders a menu subtree as nested HTML div, ul, li and a elements with dom4j and writes them to
 * the JSP output. The two nested subclasses fill the same private settings through different
 * attribute types. The first takes strings, parses them, and evaluates expandFirst as an
 * expression; the second takes Integer and Boolean values directly. doStartTag builds a document
 * rooted at a div and calls createHTML recursively for up to internalGetDepth() levels. It then
 * writes the document in compact or pretty-printed form. releaseState in each subclass resets all
 * these settings to their defaults.
 */
package com.raltetix.xweb.xmenu.tag;

import com.raltetix.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.HTMLWriter;
import org.dom4j.io.OutputFormat;

public abstract class HTMLMenuTag extends XMenuTag {
	private static final long serialVersionUID = -3204927301435089709L;
	
	private static final Logger logger_ = Logger.getLogger(HTMLMenuTag.class);
	
	public static class HTMLMenuTag_12 extends HTMLMenuTag {
		
		private static final long serialVersionUID = -7792239754740058377L;
		
		private String expandFirstExpr_;

		public void setDivLeft (String divLeft) {
			// new Integer parses the text, so a non-numeric or null value throws
			// NumberFormatException.
			super.divLeft_ = new Integer(divLeft);
		}
		
		
		public void setDivTop (String divTop) {
			super.divTop_ = new Integer (divTop);
		}

		public void setHtmlClass (String htmlClass) {
			super.htmlClass_ = htmlClass;
		}

		public void setInline (String inline) {
			// Boolean.valueOf yields true only for "true" in any case; any other text, including
			// null, gives false.
			super.inline_ = Boolean.valueOf (inline).booleanValue ();
		}

		public void setSelectionClass (String selectedClass) {
			super.selectionClass_ = selectedClass;
		}
		
		//
		// @jspx.attribute descr="the target name for the html file, _top, _blank ..."
		//
		public void setTarget (String target) {
			super.target_ = target;
		}
		
		//
		// @jspx.attribute descr="the ul id. If null, don't generate any id"
		//
		public void setUlId (String ulId) {
			super.ulId_ = ulId;
		}

		//
		// @jspx.attribute descr="html menu should expand the id of the first child of
		// every menu item"
		//
		public void setExpandFirst (String expandFirst) {
			// Kept as raw text; it is turned into the boolean setting only in evaluateExpressions.
			expandFirstExpr_ = expandFirst;
		}

		public String getExpandFirst() {
			return expandFirstExpr_;
		}

		//
		// @jspx.attribute descr="the div left default value"
		//
		
		public String getDivLeft() {
			// divLeft_ stays null until a value is set, and in that case toString throws
			// NullPointerException; getDivTop behaves the same way.
			return super.divLeft_.toString();
		}
		
		
		//
		// @jspx.attribute descr="the div top default value"
		//
		public String getDivTop() {
			return super.divTop_.toString();
		}

		//
		// @jspx.attribute descr="the default class in html GENERATED elements"
		//
		public String getHtmlClass() {
			return super.htmlClass_;
		}

		//
		// @jspx.attribute descr="true = do not use pretty print; false = use pretty
		// print"
		//
		public String getInline() {
			if (super.inline_)
				return "true";
			return "false";
		}

		//
		// @jspx.attribute descr="the class in html GENERATED selected elements"
		//
		public String getSelectionClass() {
			return super.selectionClass_;
		}

		//
		// @jspx.attribute descr="the target for links"
		//
		public String getTarget() {
			return super.target_;
		}
		
		//
		// @jspx.attribute descr="the ul id. If null, don't generate any id"
		//
		public String getUlId() {
			return super.ulId_;
		}
		
		@Override
		protected void evaluateExpressions() throws Exception {
			super.evaluateExpressions();
			// With no expandFirst attribute, expandFirst_ keeps its current value, which is false
			// by default and after releaseState.
			if (expandFirstExpr_ != null) {
				Object temp = ExpressionEvaluatorManager.evaluate("expandFirst", expandFirstExpr_,
						Object.class, this, pageContext);
				if (temp instanceof Boolean) {
					super.expandFirst_ = ((Boolean) temp).booleanValue();
				} else {
					// Non-Boolean results go through their string form, so "TRUE" gives true,
					// while a null result (the text "null") or the number 1 gives false.
					super.expandFirst_ = Boolean.valueOf(String.valueOf(temp)).booleanValue();
				}
			}
		}

		@Override
		protected void releaseState() {
			// Calls the superclass reset first, then returns every menu setting and the raw
			// expandFirst expression to the field defaults.
			super.releaseState();
			super.divLeft_ = null;
			super.divTop_ = null;
			super.expandFirst_ = false;
			expandFirstExpr_ = null;
			super.htmlClass_ = null;
			super.inline_ = false;
			super.ulId_ = null;
			super.selectionClass_ = null;			
			super.target_ = null;
		}

 		
	}
	
	public static class HTMLMenuTag_20 extends HTMLMenuTag {
		
		private static final long serialVersionUID = -4828155120804937553L;

		//
		// @jspx.attribute descr="the div left default value"
		//
		
		public Integer getDivLeft() {
			return super.divLeft_;
		}
		
		
		//
		// @jspx.attribute descr="the div top default value"
		//
		public Integer getDivTop() {
			return super.divTop_;
		}

		//
		// @jspx.attribute descr="the default class in html GENERATED elements"
		//
		public String getHtmlClass() {
			return super.htmlClass_;
		}

		//
		// @jspx.attribute descr="true = do not use pretty print; false = use pretty print"
		//
		public Boolean getInline() {
			return super.inline_;
		}

		//
		// @jspx.attribute descr="the class in html GENERATED selected elements"
		//
		public String getSelectionClass() {
			return super.selectionClass_;
		}

		
		public String getTarget() {
			return super.target_;
		}

		//
		// @jspx.attribute descr="the ul id. If null, don't generate any id"
		//
		public String getUlId() {
			return super.ulId_;
		}

		//
		// @jspx.attribute descr="html menu should expand the id of the first child of every menu item"
		//
		public Boolean getExpandFirst() {
			return super.expandFirst_;
		}
		
		//
		// @jspx.attribute descr="html menu should expand the id of the first child of every menu item"
		//
		public void setExpandFirst(Boolean expandFirst) {
			// The Boolean is auto-unboxed, so passing null throws NullPointerException; setInline
			// behaves the same way.
			super.expandFirst_ = expandFirst;
		}

		
		public void setDivLeft (Integer divLeft) {
			super.divLeft_ = divLeft;
		}
		
		
		
		public void setDivTop (Integer divTop) {
			super.divTop_ = divTop;
		}

		public void setHtmlClass (String htmlClass) {
			super.htmlClass_ = htmlClass;
		}

		public void setInline (Boolean inline) {
			super.inline_ = inline;
		}

		public void setSelectionClass (String selectedClass) {
			super.selectionClass_ = selectedClass;
		}
		
		public void setTarget (String target) {
			super.target_ = target;
		}
		
		public void setUlId (String ulId) {
			super.ulId_ = ulId;
		}

		@Override
		protected void evaluateExpressions() throws Exception {
			// Attributes arrive already typed through the setters, so there is nothing extra to
			// evaluate here.
			super.evaluateExpressions();
		}
		
		@Override
		protected void releaseState() {
			super.releaseState();
			super.divLeft_ = null;
			super.divTop_ = null;
			super.expandFirst_ = false;
			super.htmlClass_ = null;
			super.inline_ = false;
			super.ulId_ = null;
			super.selectionClass_ = null;			
			super.target_ = null;

		}

		
	}

	
	/**
	 * Appended to the computed left and top numbers in the inline style of nested levels.
	 */
	public static final String MEASUREMENT_UNIT="px";

	/**
	 * Added to the class list of every rendered item that reports itself as marked.
	 */
	public static final String MARKED_CLASS = "marked";
	
	/**
	 * Pixel offsets for nested menu levels; null means that offset is left out of the style.
	 */
	private Integer divLeft_;
	private Integer divTop_;
	/**
	 * When true, rendering makes the first child of each level the expanded item; doStartTag may
	 * switch it off.
	 */
	private boolean expandFirst_=false;
	/**
	 * Base for per-level class names, with the level number appended after an underscore.
	 */
	private String htmlClass_;
	/**
	 * true selects compact output with no indentation or newlines.
	 */
	private boolean inline_=false;
	/**
	 * Extra class added to items whose expand check succeeds.
	 */
	private String selectionClass_;
	/**
	 * When set, overrides each link's own target choice.
	 */
	private String target_;
	/**
	 * Applied only to the top-level ul; deeper levels always get no id.
	 */
	private String ulId_;
	
	//========================================================================
	// PUBLIC
	//========================================================================

	
	public int doStartTag (MenuItemStateBean stateBean, MenuItemWrapper wrapper) throws JspException {
		// If wrapper is null, nothing is written and the tag still returns SKIP_BODY.
		Document document = DocumentHelper.createDocument();
		if (wrapper != null) {
			// First-child expansion only applies when the expand id is the id of the item being
			// rendered. For example, id "/1" with expand id "/1/2" turns it off. The field itself
			// is changed, so it stays off until evaluateExpressions or releaseState sets it again.
			if (expandFirst_ && (wrapper.getExpandId() == null || ! wrapper.getExpandId().equals (wrapper.getId()))) {
				expandFirst_ = false;
			}
			
			try {
				Element root = document.addElement("div");
				// Rendering starts at level 1 with the full configured depth.
				createHTML(stateBean, root, wrapper, internalGetDepth(), 1, ulId_);
	
				logger_.debug("Writing page...");
				OutputFormat format;
				// OutputFormat("", false) means no indent string and no newlines.
				if (inline_) 
					format = new OutputFormat("", false);
				else 
					format = OutputFormat.createPrettyPrint();
				
				
				HTMLWriter writer = new HTMLWriter(pageContext.getOut(), format);
				writer.write(document);
			} catch (UnsupportedEncodingException uee) {
				throw new JspException (uee);
			} catch (IOException e) {
				logger_.error("Error printing html menu", e);
			}
		}
		return SKIP_BODY;
	}

	
	
	//========================================================================
	// PRIVATE
	//========================================================================
	private void createHTML (MenuItemStateBean state, Element parent, MenuItemWrapper item, int depth, int level, String ulId) throws UnsupportedEncodingException {
		// getChildren already leaves out items the user may not see, unless the admin flag is set.
		// Depth counts down by one per level, so a negative starting depth never reaches 0 and
		// recursion stops only at items without visible children.
		List children = item.getChildren();
		if (depth == 0 || children.size() <= 0)
			return;
		// Taken before the enabled check below, so the first child can be a disabled item that is
		// never rendered.
		MenuItemWrapper firstChild = (MenuItemWrapper) children.get (0);
		// Every recursive call that has children overwrites this value. The state bean therefore
		// ends up holding the first child of the last level rendered in depth-first order.
		if (expandFirst_) 
			state.setExpandId (firstChild.getId());
		// Style and class go on the inner div.
		Element innerDiv = parent.addElement("div").addElement("div");
		// Offsets start at level 3, and only left grows with depth. For example, divLeft 150 and
		// divTop 10 give "left: 150px;top: 10px;" at level 3 and "left: 300px;top: 10px;" at level
		// 4.
		if (level > 2 && (divLeft_ != null || divTop_ != null)) {
			StringBuffer style = new StringBuffer();
			if (divLeft_ != null) 
				style.append("left: ").append(divLeft_.intValue() * (level - 2)).append(MEASUREMENT_UNIT).append(";");
			if (divTop_ != null) {
				style.append("top: ").append(divTop_.intValue()).append(MEASUREMENT_UNIT).append(";");
			}
			innerDiv.addAttribute ("style", style.toString());
		}
		Element ul = innerDiv.addElement("ul");
		if (ulId != null)
			ul.addAttribute("id", StringUtils.null2empty(ulId));
		
		if (htmlClass_ != null) { 
			// For example, htmlClass "menu" at level 2 gives "menu_2" on both the inner div and
			// the ul.
			innerDiv.addAttribute("class", htmlClass_ + "_" + level);
			ul.addAttribute("class", htmlClass_ + "_" + level);
			
		}
		
		for (int i=0; i<children.size(); i++) {
			MenuItemWrapper child = (MenuItemWrapper) children.get (i);
			if (! child.isItemEnabled()) 
				continue;
			// The child wrapper is a fresh copy, so this expand id affects its link, its expanded
			// check and the wrappers its getChildren creates. It does not affect the parent.
			if (expandFirst_) 
				child.setExpandId (firstChild.getId());
			
			Element li = ul.addElement("li");
			Element a = li.addElement("a");
			
			// The link comes from the item's URL logic and carries this tag's id so that following
			// it sets this tag's expand id.
			a.addAttribute ("href", child.getWcompUrl(getId(), (HttpServletRequest) pageContext.getRequest(), this));
			// An explicit target wins; otherwise target links open in "_blank" and other links get
			// an empty target.
			if (target_ != null) 
				a.addAttribute ("target", target_);
			else a.addAttribute("target", (child.isTarget() ? "_blank" : ""));
			a.addCDATA (child.getTitle());
			StringBuffer clazz = new StringBuffer();
			// The parts are joined with leading spaces, and trim removes the leading space when
			// htmlClass_ is null. For example, with no htmlClass, selection class "sel" and a
			// marked item, the result is "sel marked".
			if (htmlClass_ != null) clazz.append(htmlClass_).append("_").append (level);			
			if (selectionClass_ != null && child.isExpanded()) clazz.append(" ").append(selectionClass_);
			if (child.isItemMarked()) clazz.append(" ").append(MARKED_CLASS);
			if (clazz.length() > 0) {
				String trimmedClass = clazz.toString().trim();
				a.addAttribute ("class", trimmedClass);
				li.addAttribute ("class", trimmedClass);
			}
		
			// Nested levels go inside the li, with one less level of depth, the next level number,
			// and no ul id.
			createHTML (state, li, child, depth - 1, level + 1, null);			
		}
	}
	
}
