/*
 * Renders the open and close tags of a form backed by a FormStateBean in the session, which the
 * input tags in its body fill with their own beans. Each render records the page as referrer and
 * resets the postback flag. Unless the previous request submitted the form, it also drops the form
 * error and all inputs so they restart from their value attributes.
 */
package com.raltetix.webcomp.commands.form;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.AbstractUIComponentTag;
import com.raltetix.webcomp.utils.HtmlPrintHelper;
import com.raltetix.webcomp.utils.HttpUtils;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringUtils;

/**
 * Renders an HTML form posting to an action, with its form-level error; FormBinder binds it on submit.
 */
public class FormTag extends AbstractUIComponentTag {

	private static final long serialVersionUID = 2293795542040926271L;

	private String action_;

	/**
	 * The action url, e.g. "/createNews.do".
	 */
	public void setAction(String action) {
		action_ = action;
	}

	public AbstractComponentStateBean initializeState() throws JspException {
		return new FormStateBean();
	}

	public int doStartTag(AbstractComponentStateBean stateBean) throws JspException {
		FormStateBean form = (FormStateBean) stateBean;
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		if (!form.isPostback()) {
			form.setError((String) null);
			form.getComponents().clear();
		}
		form.setPostback(false);
		String page = StringUtils.removeStart(request.getRequestURI(), request.getContextPath());
		// E.g. /app/news/edit.jsp with query id=3 under context /app gives /news/edit.jsp?id=3,
		// where FormBinder redirects on bad values.
		form.setReferrer(request.getQueryString() == null ? page : page + "?" + request.getQueryString());
		JspWriter out = pageContext.getOut();
		try {
			HtmlPrintHelper.printOpenedHtmlStartTag("form", null, null, out);
			HtmlPrintHelper.printAttribute("name", getId(), out);
			HtmlPrintHelper.printAttribute("method", "post", out);
			// Always multipart, so file inputs work and FormBinder always wraps the post.
			HtmlPrintHelper.printAttribute("enctype", "multipart/form-data", out);
			HtmlPrintHelper.printAttribute("accept-charset", "UTF-8", out);
			// The id rides in the query string, joined by '&' when the action already has a '?';
			// e.g. "/createNews.do" gets "?submittingComponent=" followed by the encoded id.
			HtmlPrintHelper.printAttribute("action", HttpUtils.addContextPath(action_, request) + (action_.indexOf('?') < 0 ? "?" : "&")
					+ FormBinder.FORM_PARAMETER + "=" + URLEncoder.encode(getId(), "UTF-8"), out);
			HtmlPrintHelper.printClosedHtmlStartTag(out);
			InputTag.printError(form.getError(), out);
		} catch (IOException e) {
			throw new JspException(e);
		}
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag(AbstractComponentStateBean stateBean) throws JspException {
		try {
			HtmlPrintHelper.printHtmlEndTag("form", pageContext.getOut());
		} catch (IOException e) {
			throw new JspException(e);
		}
		return EVAL_PAGE;
	}
}
