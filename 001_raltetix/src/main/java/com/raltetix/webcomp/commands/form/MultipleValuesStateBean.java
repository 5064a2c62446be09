package com.raltetix.webcomp.commands.form;

/**
 * State of checkboxes, radio buttons or a multiple select: the String[] of the chosen values.
 */
public class MultipleValuesStateBean extends AbstractInputStateBean {

	private static final long serialVersionUID = -3176232716580440931L;

	protected Object convert(String[] values) {
		return values.clone();
	}
}
