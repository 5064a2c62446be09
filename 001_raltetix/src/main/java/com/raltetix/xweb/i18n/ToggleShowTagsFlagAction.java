/*
 * Flips a per-session boolean that turns the message markers on, then posts back. A missing
 * attribute counts as off, so the first call switches it on.
 */
package com.raltetix.xweb.i18n;

import com.raltetix.xweb.actions.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Action that toggles the I18N tag Show Tags Flag for session 
 * 
 */
public class ToggleShowTagsFlagAction extends Action {

	@Override
	public void init(Element e) throws Exception {
	}

	@Override
	protected void perform(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		Boolean flag = (Boolean)request.getSession().getAttribute(I18nSystem.SHOW_TAGS_SESSION_FLAG);
		// Null means the flag was never set, so the first toggle gives true and the next gives
		// false.
		if (flag == null) {
			flag = true;
		} else {
			flag = !flag;
		}
		request.getSession().setAttribute(I18nSystem.SHOW_TAGS_SESSION_FLAG, flag);
		super.postback();
	}

}
