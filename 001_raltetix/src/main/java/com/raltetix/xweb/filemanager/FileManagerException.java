/*
 * Checked exception whose text the actions show on error pages; getMessage returns the stored
 * message, null after the no-argument constructor.
 */
package com.raltetix.xweb.filemanager;

public class FileManagerException extends Exception {

	private static final long serialVersionUID = 1L;
	private String message_;

    public FileManagerException() {
    	
    }
    
    public FileManagerException(String message) {
        super(message);
        message_ = message;
    }
    
    @Override
    public String getMessage() {
    	return message_;
    }
}
