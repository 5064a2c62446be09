/*
 * Polls, once a second on its own daemon thread, either a single file or the regular files
 * directly inside a folder, and tells the listeners which files were created, changed or deleted.
 * Each poll builds a snapshot mapping each file to a signature of its modification time and size,
 * compares it with the previous snapshot, then keeps it for the next round.
 */
package com.raltetix.utils.fileobserver;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Thread that polls a file, or the files of a folder, and tells its listeners
 * which ones were created, changed (last modified time or size) or deleted.
 */
public class FileObserver extends Thread {
	private static final Logger logger_ = Logger.getLogger(FileObserver.class);
	private static final long POLL_INTERVAL = 1000;

	private File file_;
	private volatile boolean running_ = true;
	private List<FileChangesListener> listeners_ = new CopyOnWriteArrayList<FileChangesListener>();
	private Map<File, Long> lastSeen_;

	public FileObserver(File file) {
		super("FileObserver " + file);
		setDaemon(true);
		file_ = file;
		// Taking the first snapshot here keeps files present at construction from being reported
		// as created.
		lastSeen_ = snapshot();
	}

	public void addListener(FileChangesListener listener) {
		listeners_.add(listener);
	}

	/** stops observing */
	public void terminate() {
		running_ = false;
		interrupt();
	}

	public void run() {
		while (running_) {
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException exc) {
				// terminate interrupts the sleep, which ends the thread at once.
				break;
			}
			Map<File, Long> now = snapshot();
			for (Map.Entry<File, Long> entry : now.entrySet()) {
				Long before = lastSeen_.get(entry.getKey());
				if (before == null) {
					notifyListeners(entry.getKey(), 0);
				} else if (!before.equals(entry.getValue())) {
					notifyListeners(entry.getKey(), 1);
				}
			}
			for (File file : lastSeen_.keySet()) {
				if (!now.containsKey(file)) {
					notifyListeners(file, 2);
				}
			}
			lastSeen_ = now;
		}
	}

	private Map<File, Long> snapshot() {
		Map<File, Long> files = new HashMap<File, Long>();
		File[] children = file_.isDirectory() ? file_.listFiles() : new File[] { file_ };
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isFile()) {
				// E.g. time 1000 and 5 bytes give 31005; growing to 6 bytes gives 31006, which
				// counts as changed.
				files.put(children[i], children[i].lastModified() * 31 + children[i].length());
			}
		}
		return files;
	}

	private void notifyListeners(File file, int kind) {
		FileChangedEvent event = new FileChangedEvent(file);
		for (FileChangesListener listener : listeners_) {
			try {
				if (kind == 0) {
					listener.fileCreated(event);
				} else if (kind == 1) {
					listener.fileChanged(event);
				} else {
					listener.fileDeleted(event);
				}
			} catch (RuntimeException exc) {
				logger_.error("Error notifying the change of " + file, exc);
			}
		}
	}
}
