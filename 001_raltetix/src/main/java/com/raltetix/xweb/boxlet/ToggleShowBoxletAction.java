/*
 * Flips the session-wide SHOW_BOXLETS flag each time the action runs, then calls the inherited
 * postback.
 */
package com.raltetix.xweb.boxlet;

import com.raltetix.xweb.actions.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Toggles the boxlet visibility flag stored in the session.
 */
public class ToggleShowBoxletAction extends Action {
	/**
	 * The configuration element is ignored; this action reads no settings.
	 */
	public void init(Element node) {
	}
	
	public void perform(HttpServletRequest request, HttpServletResponse response) 
	   throws IOException, ServletException {
		Boolean b = (Boolean)request.getSession().getAttribute("SHOW_BOXLETS");
		// A missing attribute becomes true, not false, so the first toggle in a fresh session
		// stores true.
		if (b == null)
			b = new Boolean(true);
		else
			b = new Boolean(!b.booleanValue());
		request.getSession().setAttribute("SHOW_BOXLETS",b);
		
		super.postback();
	}
}
