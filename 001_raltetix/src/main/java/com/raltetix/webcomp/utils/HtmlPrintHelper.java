package com.raltetix.webcomp.utils;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Prints HTML tags piece by piece: the opened start tag, its attributes, the closing bracket, the end tag.
 */
public final class HtmlPrintHelper {

	private HtmlPrintHelper() {
	}

	/**
	 * Prints "&lt;tag" with the class and style attributes that are not null.
	 */
	public static void printOpenedHtmlStartTag(String tag, String htmlClass, String htmlStyle, Writer out) throws IOException {
		out.write("<" + tag);
		if (htmlClass != null)
			printAttribute("class", htmlClass, out);
		if (htmlStyle != null)
			printAttribute("style", htmlStyle, out);
	}

	public static void printAttribute(String name, String value, Writer out) throws IOException {
		out.write(" " + name + "=\"" + escape(value) + "\"");
	}

	public static void printClosedHtmlStartTag(Writer out) throws IOException {
		out.write(">");
	}

	public static void printHtmlEndTag(String tag, Writer out) throws IOException {
		out.write("</" + tag + ">");
	}

	/**
	 * HTML-escapes text, null giving an empty string.
	 */
	public static String escape(String text) {
		return StringEscapeUtils.escapeHtml(StringUtils.defaultString(text));
	}
}
