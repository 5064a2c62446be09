package com.raltetix.xweb.exceptions;

/**
 * 
 * Exception throw when parent ids are not valid
 * 
 * 
 */
public class InvalidParentException extends Exception {
    private String message_ = null;

    /**
     * @param message_
     */
    public InvalidParentException(String message_) {
        // Stored here instead of passed to super, so only the getMessage override exposes it.
        this.message_ = message_;
    }

    public String getMessage() {
        return message_;
    }
}
