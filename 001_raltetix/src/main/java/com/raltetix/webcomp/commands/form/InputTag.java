/*
 * Base and concrete tags for the inputs of a form. Each tag finds the enclosing FormTag and takes
 * from the form's state the input bean with its own id, or creates one seeded with the value
 * attribute. It then prints the HTML control and any conversion error. Because FormTag empties the
 * form's inputs on a fresh render but keeps them after a submission, a page shows either the value
 * attributes or the texts the user sent with their errors. Subclasses choose the bean type, which
 * decides how submitted text converts, and the markup.
 */
package com.raltetix.webcomp.commands.form;

import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;
import com.raltetix.webcomp.utils.HtmlPrintHelper;
import com.raltetix.webcomp.utils.ObjectUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of a form tag's inputs: state in the form's bean under the tag id, starting from the value attribute.
 */
public abstract class InputTag extends TagSupport {

	private static final long serialVersionUID = -4405393006768003127L;

	private Object value_;

	public void setValue(Object value) {
		value_ = value;
	}

	/**
	 * Called only when the form holds no bean for this id yet; the bean type decides how
	 * FormBinder converts the submitted texts.
	 */
	protected abstract AbstractInputStateBean createStateBean();

	protected abstract void printInput(AbstractInputStateBean bean, JspWriter out) throws IOException;

	public int doStartTag() throws JspException {
		// The nearest enclosing FormTag, however deeply the input is nested in its body.
		FormTag form = (FormTag) findAncestorWithClass(this, FormTag.class);
		if (form == null)
			throw new JspException("Input " + getId() + " must be inside a form tag");
		try {
			FormStateBean formBean = (FormStateBean) form.getStateBean();
			AbstractInputStateBean bean;
			try {
				// A bean left from a submission keeps the user's texts and error, and the value
				// attribute is ignored then.
				bean = (AbstractInputStateBean) formBean.getComponent(getId());
			} catch (ComponentStateBeanNotFoundException e) {
				bean = createStateBean();
				bean.setId(getId());
				// Seeding goes through the bean's format, e.g. a DateStateBean turns a Date into
				// text with its pattern.
				bean.setObjectValue(value_);
				formBean.addComponent(bean);
			}
			printInput(bean, pageContext.getOut());
			printError(bean.getError(), pageContext.getOut());
		} catch (ComponentStateBeanNotFoundException e) {
			throw new JspException(e);
		} catch (IOException e) {
			throw new JspException(e);
		}
		return SKIP_BODY;
	}

	public void release() {
		super.release();
		value_ = null;
	}

	static void printError(String error, Writer out) throws IOException {
		if (error != null)
			out.write("<span class=\"error\">" + HtmlPrintHelper.escape(error) + "</span>");
	}

	protected void printInput(String type, String value, boolean checked, Writer out) throws IOException {
		HtmlPrintHelper.printOpenedHtmlStartTag("input", null, null, out);
		HtmlPrintHelper.printAttribute("type", type, out);
		HtmlPrintHelper.printAttribute("name", getId(), out);
		HtmlPrintHelper.printAttribute("value", value, out);
		if (checked)
			HtmlPrintHelper.printAttribute("checked", "checked", out);
		out.write("/>");
	}

	protected void printSelect(AbstractInputStateBean bean, Object options, boolean multiple, Writer out) throws IOException {
		HtmlPrintHelper.printOpenedHtmlStartTag("select", null, null, out);
		HtmlPrintHelper.printAttribute("name", getId(), out);
		if (multiple)
			HtmlPrintHelper.printAttribute("multiple", "multiple", out);
		HtmlPrintHelper.printClosedHtmlStartTag(out);
		for (Iterator<Map.Entry<String, String>> i = toOptions(options).entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, String> option = i.next();
			HtmlPrintHelper.printOpenedHtmlStartTag("option", null, null, out);
			HtmlPrintHelper.printAttribute("value", option.getKey(), out);
			// An option is selected when its value is among the bean's current texts, so a
			// redisplayed form keeps the user's choice.
			if (bean.isSelected(option.getKey()))
				HtmlPrintHelper.printAttribute("selected", "selected", out);
			HtmlPrintHelper.printClosedHtmlStartTag(out);
			out.write(HtmlPrintHelper.escape(option.getValue()));
			HtmlPrintHelper.printHtmlEndTag("option", out);
		}
		HtmlPrintHelper.printHtmlEndTag("select", out);
	}

	/**
	 * Options as value to label: a Map, or an array, collection or comma separated string of "value[:label]".
	 */
	protected static Map<String, String> toOptions(Object options) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (options instanceof Map) {
			for (Iterator i = ((Map) options).entrySet().iterator(); i.hasNext();) {
				Map.Entry option = (Map.Entry) i.next();
				// Keys and labels go through String.valueOf, so a null one becomes "null".
				result.put(String.valueOf(option.getKey()), String.valueOf(option.getValue()));
			}
		} else {
			String[] values = ObjectUtils.toStringArray(options);
			for (int i = 0; i < values.length; i++) {
				int colon = values[i].indexOf(':');
				// The entry is split at the first colon: "it:Italia" gives it to Italia, "a:b:c"
				// gives a to b:c, and "en" with no colon (index -1, so substring(0)) is both value
				// and label; a repeated value keeps its first position but takes the last label.
				result.put(colon < 0 ? values[i] : values[i].substring(0, colon), values[i].substring(colon + 1));
			}
		}
		return result;
	}

	/**
	 * A text input; type "text" (default), "password" (its value is not shown), "textarea" or "hidden".
	 */
	public static class TextTag extends InputTag {

		private static final long serialVersionUID = -2479806893962211826L;

		/**
		 * Restored by release, since the container may reuse the handler.
		 */
		private String type_ = "text";

		public void setType(String type) {
			type_ = type;
		}

		protected AbstractInputStateBean createStateBean() {
			return new TextStateBean();
		}

		protected void printInput(AbstractInputStateBean bean, JspWriter out) throws IOException {
			// The textarea is written by hand with an escaped name and content; for password, the
			// value is left blank so the text is never echoed back into the page.
			if ("textarea".equals(type_))
				out.write("<textarea name=\"" + HtmlPrintHelper.escape(getId()) + "\">" + HtmlPrintHelper.escape(bean.getValue()) + "</textarea>");
			else
				printInput(type_, "password".equals(type_) ? "" : bean.getValue(), false, out);
		}

		public void release() {
			super.release();
			type_ = "text";
		}
	}

	/**
	 * A date input read with the pattern attribute (default dd/MM/yyyy).
	 */
	public static class DateTag extends InputTag {

		private static final long serialVersionUID = 4913968207958617400L;

		private String pattern_ = "dd/MM/yyyy";

		public void setPattern(String pattern) {
			pattern_ = pattern;
		}

		protected AbstractInputStateBean createStateBean() {
			// The pattern is fixed when the bean is created, so changing the attribute later does
			// not affect a bean already in the form's state.
			return new DateStateBean(pattern_);
		}

		protected void printInput(AbstractInputStateBean bean, JspWriter out) throws IOException {
			printInput("text", bean.getValue(), false, out);
		}

		public void release() {
			super.release();
			pattern_ = "dd/MM/yyyy";
		}
	}

	/**
	 * An integer input printed as a plain text field, with conversion left to IntegerStateBean.
	 */
	public static class IntegerTag extends InputTag {

		private static final long serialVersionUID = 1127447312458000929L;

		protected AbstractInputStateBean createStateBean() {
			return new IntegerStateBean();
		}

		protected void printInput(AbstractInputStateBean bean, JspWriter out) throws IOException {
			printInput("text", bean.getValue(), false, out);
		}
	}

	/**
	 * Multiple values chosen among the options: type "checkbox" (default), "radio" or "select" (a multiple select).
	 */
	public static class MultipleTag extends InputTag {

		private static final long serialVersionUID = -7402384146468961713L;

		private Object options_;
		private String type_ = "checkbox";

		public void setOptions(Object options) {
			options_ = options;
		}

		public void setType(String type) {
			type_ = type;
		}

		protected AbstractInputStateBean createStateBean() {
			return new MultipleValuesStateBean();
		}

		protected void printInput(AbstractInputStateBean bean, JspWriter out) throws IOException {
			// A select is printed with multiple on; other types print one input per option, all
			// named with the tag id, each followed by its escaped label.
			if ("select".equals(type_)) {
				printSelect(bean, options_, true, out);
				return;
			}
			for (Iterator<Map.Entry<String, String>> i = toOptions(options_).entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, String> option = i.next();
				printInput(type_, option.getKey(), bean.isSelected(option.getKey()), out);
				out.write(HtmlPrintHelper.escape(option.getValue()));
			}
		}

		public void release() {
			super.release();
			options_ = null;
			type_ = "checkbox";
		}
	}

	/**
	 * The file control never shows a value; FormBinder fills its FileStateBean directly with the
	 * saved file rather than through submit.
	 */
	public static class FileTag extends InputTag {

		private static final long serialVersionUID = 6005325063318263117L;

		protected AbstractInputStateBean createStateBean() {
			return new FileStateBean();
		}

		protected void printInput(AbstractInputStateBean bean, JspWriter out) throws IOException {
			printInput("file", "", false, out);
		}
	}
}
