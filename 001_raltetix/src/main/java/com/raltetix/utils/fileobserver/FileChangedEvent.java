package com.raltetix.utils.fileobserver;

import java.io.File;

/**
 * A change of one file seen by a {@link FileObserver}.
 */
public class FileChangedEvent {
	private File file_;

	public FileChangedEvent(File file) {
		file_ = file;
	}

	public File getFile() {
		return file_;
	}
}
