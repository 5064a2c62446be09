package com.raltetix.xweb.exceptions;

/**
 * 
 * Exception thrown when trying to add a menu entry that is not on a level that
 * is available in the menu containers parent
 * 
 * 
 */
public class InvalidMenuLevelException extends Exception {

    private String message_ = null;

    /**
     * @param message
     */
    public InvalidMenuLevelException(String message) {
        message_ = message;
    }

    /**
     * The message is kept in this field and never passed to super, so this override supplies it.
     */
    public String getMessage() {
        return message_;
    }

}
