package com.raltetix.xweb.exceptions;

/**
 * 
 * Exception throw when a param cannot be null
 * 
 * 
 */
public class NullParamException extends Exception {
    private String message_ = null;

    /**
     * @param message_
     */
    public NullParamException(String message_) {
        // A null argument is stored as is, so getMessage then returns null.
        this.message_ = message_;
    }

    public String getMessage() {
        return message_;
    }
}
