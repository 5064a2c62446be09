package com.raltetix.xweb.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * a tag that sets bundle for tags nested inside it 
 * (semantics is the same as for <code>javax.servlet.jsp.jstl.fmt.setBundle</code>)
 * 
 */
public abstract class SetBundleTag extends BodyTagSupport {

	private static final long serialVersionUID = 8189567794191716203L;

	private String baseName_;
	
	@Override
	public int doStartTag() throws JspException {
        Locale locale = (Locale) Config.find(pageContext, Config.FMT_LOCALE);
        ResourceBundle bundle = I18nSystem.getInstance().getBundle(baseName_, pageContext);        
        LocalizationContext localizationContext = new LocalizationContext(bundle, locale);
        Config.set(pageContext, Config.FMT_LOCALIZATION_CONTEXT, localizationContext, PageContext.PAGE_SCOPE);
        return EVAL_BODY_INCLUDE;
	}
	
	@Override
	public int doAfterBody() throws JspException {
        Config.remove(pageContext, Config.FMT_LOCALIZATION_CONTEXT, PageContext.PAGE_SCOPE);

        return EVAL_PAGE;
	}
	
	/**
	 * Variant of the <code>setBasename</code> attribute that can use JSP 1.2-style EL expressions
	 * 
	 *
	 */
	public static class SetBundleTag_12 extends SetBundleTag {
		private static final long serialVersionUID = 8254190330893081809L;
		
		public void setBaseName(String baseName) throws JspException {
			super.baseName_ = (String) ExpressionEvaluatorManager.evaluate(
                    "baseName", baseName, String.class, this, pageContext);
		}
	}
	
	/**
	 * Variant of the <code>setBasename</code> attribute that uses JSP 2.0-style EL expressions
	 * 
	 *
	 */
	public static class SetBundleTag_20 extends SetBundleTag {	
		private static final long serialVersionUID = 115302870612321256L;

		public void setBaseName(String baseName) {
			super.baseName_ = baseName;
		}

		public String getBaseName() {
			return super.baseName_;
		}
	}
}
