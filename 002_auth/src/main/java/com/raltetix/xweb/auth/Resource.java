/*
 * Simple bean holding one URL, read and written through its accessors.
 */
package com.raltetix.xweb.auth;

public class Resource {

	private String url_;

	public String getUrl() {
		return url_;
	}

	public void setUrl(String url) {
		url_ = url;
	}
}
