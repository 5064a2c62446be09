package com.raltetix.xweb.exceptions;

/**
 * 
 * Exception that is throw when trying to add a Container when the publication
 * date is major then the expiration date
 * 
 * 
 */

public class InvalidDateException extends Exception {
    /**
     * Default text for the no-argument constructor; the String constructor replaces it, even with
     * null.
     */
    private String message_ = "Publication date cannot be greater than expiration date";

    public InvalidDateException() {

    }

    /**
     * @param message_
     */
    public InvalidDateException(String message_) {
        this.message_ = message_;
    }

    public String getMessage() {
        return message_;
    }

}
