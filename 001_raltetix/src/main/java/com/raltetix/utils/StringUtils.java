package com.raltetix.utils;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;

/**
 * String helpers used across the application.
 */
public class StringUtils {
	private static final String VALID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-.";

	private StringUtils() {
	}

	/**
	 * Checks that an identifier holds only letters, digits, '_', '-' and '.'.
	 * @return the literal "" when the string is valid, otherwise its first invalid character
	 */
	public static String checkValidString(String s) {
		if (s == null) {
			return "null";
		}
		for (int i = 0; i < s.length(); i++) {
			if (VALID_CHARS.indexOf(s.charAt(i)) == -1) {
				return String.valueOf(s.charAt(i));
			}
		}
		return "";
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** @return true if s holds something other than blanks */
	public static boolean isValid(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static String null2empty(String s) {
		return null2empty(s, "");
	}

	public static String null2empty(String s, String defaultValue) {
		return isEmpty(s) ? defaultValue : s;
	}

	/** replaces every occurrence of what in s with with */
	public static String sobstitute(String s, String what, String with) {
		StringBuffer result = new StringBuffer();
		int from = 0;
		for (int i = s.indexOf(what); i != -1; i = s.indexOf(what, from)) {
			result.append(s.substring(from, i)).append(with);
			from = i + what.length();
		}
		return result.append(s.substring(from)).toString();
	}

	public static String firstLetterCaps(String s) {
		return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** builds a JEXL expression from its text */
	public static Expression buildExpression(String expression) throws Exception {
		return ExpressionFactory.createExpression(expression);
	}
}
