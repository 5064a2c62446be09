/*
 * Checked exception whose message is always the fixed text about a user id already in use.
 */
package com.raltetix.xweb.exceptions;

public class InvalidUserIdException extends Exception {
    
    private String message_ = "The User Id is already in use"; 
    
    public String getMessage() {
        return message_;
    }
    
}
