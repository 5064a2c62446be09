package com.raltetix.webcomp.commands.form;

/**
 * State of an integer input: its value is an Integer, null when blank.
 */
public class IntegerStateBean extends AbstractInputStateBean {

	private static final long serialVersionUID = -6794400271591880311L;

	protected Object convert(String[] values) throws Exception {
		String text = getValue().trim();
		try {
			return text.length() == 0 ? null : Integer.valueOf(text);
		} catch (NumberFormatException e) {
			throw new Exception("'" + text + "' non \u00e8 un numero intero valido");
		}
	}
}
