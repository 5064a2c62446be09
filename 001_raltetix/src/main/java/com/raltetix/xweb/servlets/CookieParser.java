package com.raltetix.xweb.servlets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads the cookies sent with a request.
 */
public class CookieParser {

	private Cookie[] cookies_;

	public CookieParser(HttpServletRequest request) {
		cookies_ = request.getCookies();
	}

	/**
	 * Returns the value of the named cookie, or def when the request has no such cookie.
	 */
	public String getCookieValue(String name, String def) {
		if (cookies_ != null) {
			for (int i = 0; i < cookies_.length; i++) {
				if (cookies_[i].getName().equals(name))
					return cookies_[i].getValue();
			}
		}
		return def;
	}
}
