package com.raltetix.webcomp.commands.form;

import java.io.File;

/**
 * State of a file upload input: its value is the File where the upload was saved, null when none was sent.
 */
public class FileStateBean extends AbstractInputStateBean {

	private static final long serialVersionUID = -1418541262519218452L;

	private String originalFileName_;

	/**
	 * The file name as the browser sent it.
	 */
	public String getOriginalFileName() {
		return originalFileName_;
	}

	public void setFile(File file, String originalFileName) {
		setObjectValue(file);
		originalFileName_ = originalFileName;
	}
}
