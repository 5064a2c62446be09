/*
 * Plain bean for one link on a news item: a URL, alternative text and a link title, each stored as
 * given without checks.
 */
package com.raltetix.xweb.hibernateentities.messages;

public class NewsLink {

	private String url_;
	private String alt_;
	private String newsLinkTitle_;

	public String getAlt() {
		return alt_;
	}

	public void setAlt(String alt) {
		alt_ = alt;
	}

	public String getUrl() {
		return url_;
	}

	public void setUrl(String url) {
		url_ = url;
	}

	public String getNewsLinkTitle() {
		return newsLinkTitle_;
	}

	public void setNewsLinkTitle(String newsLinkTitle) {
		newsLinkTitle_ = newsLinkTitle;
	}

}
