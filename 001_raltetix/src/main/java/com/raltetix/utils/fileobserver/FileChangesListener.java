package com.raltetix.utils.fileobserver;

/**
 * Receives the changes that a {@link FileObserver} sees on its file or on the files of its folder.
 */
public interface FileChangesListener {
	public void fileCreated(FileChangedEvent event);

	public void fileChanged(FileChangedEvent event);

	public void fileDeleted(FileChangedEvent event);
}
