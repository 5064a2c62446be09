package com.raltetix.documents.utils;

/**
 * Thrown when an uploaded file can't be saved.
 */
public class UploadException extends Exception {

	private static final long serialVersionUID = 1L;

	public UploadException(String message) {
		super(message);
	}
}
