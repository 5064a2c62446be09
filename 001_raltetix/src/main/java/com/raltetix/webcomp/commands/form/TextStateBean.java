package com.raltetix.webcomp.commands.form;

/**
 * State of a text, password, textarea or hidden input: its value is a String.
 */
public class TextStateBean extends AbstractInputStateBean {

	private static final long serialVersionUID = 3324598064939372127L;
}
