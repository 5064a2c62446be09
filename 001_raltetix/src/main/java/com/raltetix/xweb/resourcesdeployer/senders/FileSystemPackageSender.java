/*
 * Copies each deploy package file into one local directory, keeping the file's own name.
 * setDirectory must run before init, which creates the directory when it is absent and rejects a
 * path that is not a directory. send then copies into that directory, and terminate does nothing.
 */
package com.raltetix.xweb.resourcesdeployer.senders;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.resourcesdeployer.DeployPackage;
import com.raltetix.xweb.resourcesdeployer.DeployPackageSender;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Sends {@link DeployPackage} to a directory on the local file system.
 * @blm.business Sends each {@link DeployPackage} to the specified file system directory.
 */
public class FileSystemPackageSender implements DeployPackageSender {

    private static final Logger logger_ = Logger.getLogger( FileSystemPackageSender.class );
    private File directory_;
    
    /**
     * {@inheritDoc}
     */
    public void init() throws ConfigurationException {
        if (!directory_.exists()) {
            logger_.info(directory_ + " does not exist, creating it");
            directory_.mkdirs();   
        }
        // This check also runs after mkdirs, so a path that exists as a plain file, or that could
        // not be created, ends in a ConfigurationException.
        if (!directory_.isDirectory()) {
            throw new ConfigurationException("File " + directory_ + " is not a directory");
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void send(DeployPackage deployPackage) throws IOException {
        File destination = new File(directory_ + "/" + deployPackage.getFile().getName()); 
        logger_.info("Copying file " + deployPackage.getFile() + " to " + destination);
        // The true flag keeps the source file's last-modified date on the copy, and a file of the
        // same name already in the directory is replaced.
        FileUtils.copyFile(deployPackage.getFile(), destination, true);
    }
    
    /**
     * {@inheritDoc}
     */
    public void terminate() {

    }

    /**
     * @return the directory
     */
    public File getDirectory() {
        return directory_;
    }

    /**
     * @param directory the directory to set
     */
    public void setDirectory(String directory) {
        directory_ = new File(directory);
        logger_.info("Output directory set to " + directory);
    }
}
