package com.raltetix.xweb.hibernateentities.messages;

import java.util.List;

/**
 * WebFramework Content for News Objects.
 * This object represent a news with a title and a body and with the possibility
 * to add an image and link to this message
 */
public class NewsMessage extends WFContent {

	/**
	 * This is the content type set by every new NewsMessage.
	 */
	public static final String CONTENT_TYPE = "NEWS";

	private static final long serialVersionUID = 8784482101L;

	public NewsMessage() {
		super();
		setContentType(CONTENT_TYPE);
		setNotificationTitle("News");
		super.setNotificationEnabled(true);
	}

	private String title_;
	private String subtitle_;
	private String body_;
	/**
	 * Untyped lists that stay null until set. No element type is enforced here.
	 */
	private List newsLinkList_;
	private List newsPictureList_;

	public String getBody() {
		return body_;
	}
	public void setBody(String text) {
		body_ = text;
	}

	public String getSubtitle() {
		return subtitle_;
	}
	public void setSubtitle(String subtitle) {
		subtitle_ = subtitle;
	}

	public String getTitle() {
		return title_;
	}
	public void setTitle(String title) {
		title_ = title;
	}

	public List getNewsLinkList() {
		return newsLinkList_;
	}
	public void setNewsLinkList(List newsLinkList) {
		newsLinkList_ = newsLinkList;
	}

	public List getNewsPictureList() {
		return newsPictureList_;
	}
	public void setNewsPictureList(List newsPictureList) {
		newsPictureList_ = newsPictureList;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.getTitle();
	}


}
