package com.raltetix.webcomp.combobox;

import com.raltetix.webcomp.commands.form.AbstractInputStateBean;

/**
 * State of a combo box: getValue is the chosen value, which is also its value for the actions.
 */
public class ComboBoxStateBean extends AbstractInputStateBean {

	private static final long serialVersionUID = 7807700040617113932L;
}
