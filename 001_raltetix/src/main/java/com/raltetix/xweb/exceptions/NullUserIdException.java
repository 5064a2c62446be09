/*
 * Checked exception for a null user id; getMessage returns message_, which holds the default text
 * unless the string constructor replaced it.
 */
package com.raltetix.xweb.exceptions;

public class NullUserIdException extends Exception {
    
    private String message_ = "UserId in User object cannot be NULL"; 
    public NullUserIdException() {
        
    }
    
    /**
     * @param message_
     */
    public NullUserIdException(String message_) {
        // Passing null here makes getMessage return null.
        this.message_ = message_;
    }

    public String getMessage() {
        return message_;
    }
    
}
