/*
 * Container subtype for popups. POPUP_TYPE is the type half of the ContainerKey used to look
 * popups up or delete them.
 */
package com.raltetix.xweb.popup;

import com.raltetix.xweb.hibernateentities.containers.Container;

import java.io.Serializable;

public class Popup  extends Container implements Serializable {

	public static final String POPUP_TYPE = "POPUP";
	private static final long serialVersionUID = 123456054L;

}
