/*
 * Converts the first submitted text to a Date with its SimpleDateFormat pattern and formats a Date
 * back with the same pattern, so a stored value round-trips.
 */
package com.raltetix.webcomp.commands.form;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * State of a date input: its value is a Date read with the pattern, null when blank.
 */
public class DateStateBean extends AbstractInputStateBean {

	private static final long serialVersionUID = 1587061337950870591L;

	private String pattern_;

	public DateStateBean(String pattern) {
		pattern_ = pattern;
	}

	protected Object convert(String[] values) throws Exception {
		// Uses getValue, which submit has already set, rather than the values argument.
		String text = getValue().trim();
		if (text.length() == 0)
			return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern_);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(text, position);
		// Non-lenient parsing rejects dates like 31/02/2020, and the index check rejects trailing
		// text: "12/05/2020x" with dd/MM/yyyy stops at 10 of 11 characters.
		if (date == null || position.getIndex() != text.length())
			throw new ParseException("'" + text + "' non \u00e8 una data valida (" + pattern_ + ")", position.getErrorIndex());
		return date;
	}

	protected String[] format(Object value) {
		return value instanceof Date ? new String[] { new SimpleDateFormat(pattern_).format((Date) value) } : super.format(value);
	}
}
