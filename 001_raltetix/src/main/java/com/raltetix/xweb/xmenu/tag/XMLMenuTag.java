/*
 * Writes a menu subtree as XML to the JSP output. doStartTag puts the starting item's data as
 * attributes on a root element. createXml then adds one "item" element per child, recursing into
 * children as depth and expansion allow. applyXsl can transform the document with a stylesheet
 * before XMLWriter prints it. The two nested subclasses expose the encoding, stylesheet,
 * extra-parameter and expand-all attributes, either as plain values or as expressions they
 * evaluate. Both fall back to the CommonProperties encoding and reset the shared fields in
 * releaseState.
 */
package com.raltetix.xweb.xmenu.tag;

import com.raltetix.utils.StringUtils;
import com.raltetix.utils.XmlUtils;
import com.raltetix.webcomp.utils.HttpUtils;
import com.raltetix.xweb.initialization.initializers.CommonProperties;
import com.raltetix.xweb.xmenu.entities.HibernateMappedMenuItem;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * <p>
 * Description: Questa classe realizza il tag menu' con output xml
 * </p>
 */
public abstract class XMLMenuTag extends XMenuTag {

  private static final long serialVersionUID = 54895240561L;

  private static final Logger logger_ = Logger.getLogger(XMLMenuTag.class);

  /**
   * Receives attribute values already evaluated, with expandAll typed as Boolean, so
   * evaluateExpressions only has to supply the default encoding.
   */
  public static class XMLMenuTag_20 extends XMLMenuTag {

    private static final long serialVersionUID = 8429254334913838373L;

    public String getEncoding() {
      return super.encoding;
    }

    public void setEncoding(String encoding) {
      super.encoding = encoding;
    }

    public String getXslSource() {
      return super.xsl;
    }

    public void setXslSource(String xsl) {
      super.xsl = xsl;
    }

    public void setMoreparameter(String parameters) {
      super.parameters = parameters;
    }

    public Boolean getExpandAll() {
      return expandAll;
    }

    public void setExpandAll(Boolean expandAll) {
      this.expandAll = expandAll;
    }

    protected void evaluateExpressions() throws Exception {
      super.evaluateExpressions();
      // Set default values
      if (super.encoding == null)
        super.encoding = CommonProperties.getInstance().getEncoding();
    }

    // ------------------ releaseState ------------------------------------
    /**
     * Called on a tag handler to release state.
     * 
     * @see javax.servlet.jsp.tagext.Tag#doEndTag
     */
    protected void releaseState() {
      // Resets every per-use field to its unset value after the parent's reset.
      super.releaseState();
      expandAll = false;
      super.xsl = null;
      super.parameters = null;
      super.encoding = null;
    }

  }

  /**
   * Receives attributes as expression strings and replaces each non-null one with its evaluated
   * value during evaluateExpressions.
   */
  public static class XMLMenuTag_12 extends XMLMenuTag {

    private static final long serialVersionUID = -1969656893858530924L;

    public String getEncoding() {
      return super.encoding;
    }

    public void setEncoding(String encoding) {
      super.encoding = encoding;
    }

    public String getXslSource() {
      return super.xsl;
    }

    public void setXslSource(String xsl) {
      super.xsl = xsl;
    }

    public void setMoreparameter(String parameters) {
      super.parameters = parameters;
    }

    public String getExpandAll() {
      return expandAllExpr;
    }

    public void setExpandAll(String expandAll) {
      this.expandAllExpr = expandAll;
    }

    protected void evaluateExpressions() throws Exception {
      super.evaluateExpressions();
      // expandAll changes only when the attribute was given; otherwise it keeps the false value
      // set by the field initializer or releaseState.
      if (expandAllExpr != null)
        expandAll = ((Boolean) ExpressionEvaluatorManager.evaluate("expandAll",
            expandAllExpr, Boolean.class, this, pageContext)).booleanValue();
      // Set default values
      if (super.encoding != null)
        super.encoding = (String) ExpressionEvaluatorManager.evaluate("encoding",
            super.encoding, String.class, this, pageContext);
      else
        super.encoding = CommonProperties.getInstance().getEncoding();
      // An absent stylesheet stays null, which makes applyXsl return the document unchanged.
      if (super.xsl != null)
        super.xsl = (String) ExpressionEvaluatorManager.evaluate("xslSource",
            super.xsl, String.class, this, pageContext);
      if (super.parameters != null)
        super.parameters = (String) ExpressionEvaluatorManager.evaluate(
            "moreparameter", super.parameters, String.class, this, pageContext);
    }

    // ------------------ releaseState ------------------------------------
    /**
     * Called on a tag handler to release state.
     * 
     * @see javax.servlet.jsp.tagext.Tag#doEndTag
     */
    protected void releaseState() {
      // Also clears the raw expression, so a reused handler does not evaluate the previous use's
      // expandAll text.
      super.releaseState();
      expandAll = false;
      expandAllExpr = null;
      super.xsl = null;
      super.parameters = null;
      super.encoding = null;
    }

    /**
     * Unevaluated expandAll attribute text, turned into the boolean field in evaluateExpressions.
     */
    private String expandAllExpr;

  }

  /**
   * When true, createXml descends into every child whether or not it is expanded, bounded only by
   * depth; it is protected so subclasses can force it on.
   */
  protected boolean expandAll = false;

  /**
   * Set through the moreparameter attribute and evaluated by XMLMenuTag_12.
   */
  private String parameters;

  /* specifies the encoding to be used in the page */
  private String encoding;

  /* stylesheet da utilizzare per la trasformazione */
  private String xsl;

  // ------------------------------------------------------------------------------------

  public int doStartTag(MenuItemStateBean state, MenuItemWrapper rootItem)
      throws JspException {
    // The document is built even when rootItem is null, in which case an empty root element is
    // written, transformed if a stylesheet is set.
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement("root");
    try {

      if (rootItem != null) {
        root.addAttribute("menuId", rootItem.getId());
        root.addAttribute("menu", rootItem.getTitle());
        root.addAttribute("title", rootItem.getTitle());
        root.addAttribute("url", rootItem.getUrl());
        // "T" for a null or empty URL, e.g. "" gives "T" and "/home.jsp" gives "F".
        root.addAttribute("emptyHref", rootItem.getUrl() == null
            || rootItem.getUrl().equals("") ? "T" : "F");
        root.addAttribute("enabled", rootItem.getEnabled() ? "T" : "F");
        root.addAttribute("marked", rootItem.getMarked() ? "T" : "F");
        root.addAttribute("icon1", rootItem.getIcon1());
        root.addAttribute("icon2", rootItem.getIcon2());
        root.addAttribute("target", rootItem.isTarget() ? "T" : "F");
        // The item type comes from the underlying HibernateMappedMenuItem; any other root type
        // gives an empty string.
        root.addAttribute("itemType",
            rootItem.getRoot() instanceof HibernateMappedMenuItem ? ((HibernateMappedMenuItem) rootItem
                .getRoot()).getItemType()
                : "");
        // Depth is -1 when no depth attribute was set; because createXml stops only at exactly 0,
        // a negative start never stops and the whole expanded tree is emitted, while depth 2 emits
        // children and grandchildren.
        createXml(root, rootItem, internalGetDepth(), expandAll);
      }
      logger_.debug("Writing page...");
      // Four-space indentation with new lines, declaring the encoding chosen in
      // evaluateExpressions.
      OutputFormat format = new OutputFormat("    ", true, encoding);
      format.setNewLineAfterDeclaration(false);

      XMLWriter writer = new XMLWriter(pageContext.getOut(), format);
      writer.write(applyXsl(document, xsl));
    } catch (UnsupportedEncodingException uee) {
      throw new JspException(uee);
    } catch (Exception e) {
      logger_.error("Error printing xml menu", e);
    }
    // The tag's body is never evaluated; all output comes from the XML written above.
    return SKIP_BODY;
  }

  // ---------------------------------------------------------------------------------------------

  protected Document applyXsl(Document xml, String xsl_) throws Exception {
    // The stylesheet receives a "context" parameter holding the web application's context path, so
    // it can build absolute links.
    if (xsl_ != null) {
      logger_.debug("Applying XSL stylesheet...");
      InputStream xslSource = getXslSourceInputStream(xsl_);
      Properties params = new Properties();
      params.put("context", ((HttpServletRequest) pageContext.getRequest())
          .getContextPath());
      return XmlUtils.applyStyleSheet(xml, xslSource, params);
    } else
      return xml;
  }

  // ---------------------------------------------------------------------------------------------

  private InputStream getXslSourceInputStream(String val) {
    // A value starting with "/" is looked up first on this class's classpath, then in the servlet
    // context; anything else is opened as a URL. Every failure, including an empty string that
    // makes substring throw, is logged and yields null.
    InputStream source = null;
    // Esamina il primo carattere per determinare il tipo di sorgente
    try {
      InputStream is = null;
      if (val.substring(0, 1).trim().equals("/")) {
        // Resource
        is = this.getClass().getResourceAsStream(val);
        if (is != null) {
          source = is;
        } else {
          is = pageContext.getServletContext().getResourceAsStream(val);
          if (is != null)
            source = is;
          else
            logger_
                .error(val + ": XSL resource not found or not valid");
        }
      } else {
        // URL
        URL url = new URL(val);
        is = url.openStream();
        if (is != null)
          source = is;
        else
          logger_.error(val + ": XSL resource not found or not valid");
      }
    } catch (Exception e) {
      logger_.error(val + ": XSL resource not found or not valid", e);
    }
    return source;
  }

  // ---------------------------------------------------------------------------------------------

  private void createXml(Element parentNode, MenuItemWrapper parentItem,
      int depth, boolean expandAll) throws UnsupportedEncodingException {
    // Recursion stops when the remaining depth reaches exactly 0.
    if (depth == 0)
      return;
    List children = parentItem.getChildren();
    for (int i = 0; i < children.size(); i++) {
      MenuItemWrapper child = (MenuItemWrapper) children.get(i);
      Element item = parentNode.addElement("item");
      item.addAttribute("id", child.getId());
      // Unlike the other flags, expand uses "true"/"false" rather than "T"/"F".
      item.addAttribute("expand", child.isExpanded() ? "true" : "false");
      /* Aggiunge i sottoelementi del menu */
      Element title = item.addElement("title");
      title.addText(child.getTitle());
      // Encodes the url
      Element url = item.addElement("url");
      HttpServletRequest request = (HttpServletRequest) pageContext
          .getRequest();
      // The link text comes from getWcompUrl with this tag's id and the current request, while
      // emptyHref below tests the raw URL.
      url.addText(child.getWcompUrl(getId(), request,
          this));
      Element emptyHref = item.addElement("emptyHref");
      emptyHref.addText(child.getUrl() == null || child.getUrl().equals("") ? "T"
          : "F");
      Element enabled = item.addElement("enabled");
      enabled.addText(child.getEnabled() ? "T" : "F");
      Element marked = item.addElement("marked");
      marked.addText(child.getMarked() ? "T" : "F");
      Element icon1 = item.addElement("icon1");
      // A null icon becomes an empty string before the context path is added.
      icon1.addText(HttpUtils.addContextPath(StringUtils.null2empty(child.getIcon1()),
          request));
      Element icon2 = item.addElement("icon2");
      // Elements keep the order in which they are added, so the output order is icon1, icon2,
      // target even though icon2's text is filled in after target.
      Element target = item.addElement("target");
      target.addText(child.isTarget() ? "T" : "F");
      icon2.addText(HttpUtils.addContextPath(StringUtils.null2empty(child.getIcon2()),
          request));
      Element itemType = item.addElement("itemType");
      if (child.getRoot() instanceof HibernateMappedMenuItem)
        itemType.addText(((HibernateMappedMenuItem) child.getRoot())
            .getItemType());
      else
        itemType.addText("");
      // Children are descended with one less level of depth, only when all items are forced open
      // or this child is expanded.
      if (expandAll || child.isExpanded()) {
        createXml(item, child, depth - 1, expandAll);
      }
    }
  }
}
