package com.raltetix.xweb.exceptions;

/**
 * 
 * Exception throw when getServiceParamterValue method is called and the paramter is not found
 * 
 * 
 */
public class ParameterNotFoundException extends Exception {

    /**
     * Carries no message, so getMessage returns null; the String constructor passes its text to
     * Exception.
     */
    public ParameterNotFoundException() {
        super();
        
    }

    /**
     * @param message
     */
    public ParameterNotFoundException(String message) {
        super(message);
       
    }

}
