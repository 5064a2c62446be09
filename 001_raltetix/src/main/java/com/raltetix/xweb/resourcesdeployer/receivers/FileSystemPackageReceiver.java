/*
 * Watches a directory through a FileObserver and passes the contents of each created or changed
 * file as a stream to the observers of DeployPackageReceiver. setBaseDir must succeed before init,
 * which builds the observer and registers this object as its listener. start and stop then run and
 * end the observer. Deleted files are ignored.
 */
package com.raltetix.xweb.resourcesdeployer.receivers;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.fileobserver.FileChangedEvent;
import com.raltetix.utils.fileobserver.FileChangesListener;
import com.raltetix.utils.fileobserver.FileObserver;
import com.raltetix.xweb.resourcesdeployer.DeployPackageReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileSystemPackageReceiver extends DeployPackageReceiver implements FileChangesListener {
	private static final Logger logger_ = Logger.getLogger(FileSystemPackageReceiver.class);

	private File baseDir_;
	/**
	 * Passed unchanged to the FileObserver, and only read in init, so it must be set before init
	 * to take effect.
	 */
	private int pollInterval_ = 5000;
	private FileObserver observer_;

	public FileSystemPackageReceiver() {
	}


	@Override
	public void init() throws ConfigurationException {
		// init fails unless setBaseDir has run, since the observer needs a directory to watch.
		if (baseDir_ == null) {
			throw new ConfigurationException("baseDir parameter missing");
		}

		observer_ = new FileObserver(baseDir_, pollInterval_);
		observer_.addListener(this);
	}

	@Override
	public void start() {
		observer_.start();
	}

	@Override
	public void stop() {
		observer_.terminate();
	}

	public void fileCreated(FileChangedEvent event) {
		try {
			FileInputStream in = new FileInputStream(event.getFile());
			try {
				// The stream is closed in finally as soon as the observers return, so they must
				// read it fully before returning; open and read errors are only logged.
				notifyObservers(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException exc) {
			logger_.error("Error installing deply package", exc);
		} catch (IOException exc) {
			logger_.error("Error installing deply package", exc);
		}

	}

	public void fileChanged(FileChangedEvent event) {
		try {
			FileInputStream in = new FileInputStream(event.getFile());
			try {
				notifyObservers(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException exc) {
			logger_.error("Error installing deply package", exc);
		} catch (IOException exc) {
			logger_.error("Error installing deply package", exc);
		}
	}

	public void fileDeleted(FileChangedEvent event) {
	}

	public File getBaseDir() {
		return baseDir_;
	}

	/**
	 * Rejects paths that are missing or are not directories, leaving any earlier base directory in
	 * place.
	 */
	public void setBaseDir(String baseDir) throws ConfigurationException {
		File temp = new File(baseDir);
		if (!temp.exists()) {
			throw new ConfigurationException(baseDir + " does not exist");
		}
		if (!temp.isDirectory()) {
			throw new ConfigurationException(baseDir + " is not a directory");
		}
		baseDir_ = temp;
	}

	public int getPollInterval() {
		return pollInterval_;
	}

	public void setPollInterval(String pollInterval) {
		// Integer.parseInt throws NumberFormatException on non-numeric text such as "5s".
		pollInterval_ = Integer.parseInt(pollInterval);
	}

}
