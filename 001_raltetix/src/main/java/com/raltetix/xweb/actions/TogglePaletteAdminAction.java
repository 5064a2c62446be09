/*
 * Saves the request's "top" and "left" values in a fresh map under the session attribute
 * PALETTE_OPTIONS, which replaces any earlier map rather than merging with it; a parameter missing
 * from the request is stored as a null value, and perform neither redirects nor writes a response.
 */
package com.raltetix.xweb.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

public class TogglePaletteAdminAction extends Action
{
	
	public static final String PALETTE_OPTIONS = "PALETTE_OPTIONS";
	
	public void perform(HttpServletRequest request,HttpServletResponse response)throws IOException,ServletException	
	{
		Map<String,String> paletteOptions = new HashMap<String,String>();
		paletteOptions.put("top", request.getParameter("top"));
		paletteOptions.put("left", request.getParameter("left"));
		
		HttpSession session = request.getSession();
		session.setAttribute(PALETTE_OPTIONS, paletteOptions);
	}
	
	public void init(Element e)
	{}
}
