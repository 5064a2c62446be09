/*
 * Content holding a title and a body; the no-argument constructor sets no content type itself,
 * while the other takes the type from the caller and enables notifications.
 */
package com.raltetix.xweb.hibernateentities.messages;

/**
 * WebFramework Content for HTML pages
 *
 */
public class Html extends WFContent {

	private static final long serialVersionUID = 714415752784895187L;

	public Html() {
		super();
	}

	public Html(String contentType) {
		super.setContentType(contentType);
		super.setNotificationEnabled(true);
	}

	private String title_ ;
	private String body_;

	public String getTitle() {
		return title_;
	}
	public void setTitle(String title) {
		title_ = title;
	}

	public String getBody() {
		return body_;
	}
	public void setBody(String body) {
		body_ = body;
	}

}
