/*
 * A content item of type DIARY carrying a subject, a message text and a date; the constructor
 * fixes the content type, sets the notification title and turns notifications on, while the three
 * fields are plain bean properties.
 */
package com.raltetix.xweb.hibernateentities.messages;

import java.util.Date;

public class Diary extends WFContent {

	private static final long serialVersionUID = 14654016548910L;

	public Diary() {
		super();
		setContentType("DIARY");
		setNotificationTitle("Agenda");
		setNotificationEnabled(true);
	}

	// IDC_START_GET_AND_SET_METHODS
	private String message_;
	private Date messageDate_;
	private String subject_;

	public String getMessage() {
		return message_;
	}
	public void setMessage(String message) {
		message_ = message;
	}
	public Date getMessageDate() {
		return messageDate_;
	}
	public void setMessageDate(Date messageDate) {
		messageDate_ = messageDate;
	}
	public String getSubject() {
		return subject_;
	}
	public void setSubject(String subject) {
		subject_ = subject;
	}
	// IDC_END_GET_AND_SET_METHODS

}
