/*
 * Plain bean for one picture on a news item: a URL, alternative text and a picture name, each
 * stored as given without checks.
 */
package com.raltetix.xweb.hibernateentities.messages;

public class NewsPicture {

	private String url_;
	private String alt_;
	private String pictureName_;

	public String getAlt() {
		return alt_;
	}

	public void setAlt(String alt) {
		alt_ = alt;
	}

	public String getPictureName() {
		return pictureName_;
	}

	public void setPictureName(String pictureName) {
		pictureName_ = pictureName;
	}

	public String getUrl() {
		return url_;
	}

	public void setUrl(String url) {
		url_ = url;
	}

}
