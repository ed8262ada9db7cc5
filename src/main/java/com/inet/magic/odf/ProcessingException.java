/*
 * Checked exception for processing failures, built from a message, a cause, or both; wrapping a
 * cause alone supplies a fixed generic message.
 */
package com.inet.magic.odf;

public class ProcessingException extends Exception {
    
    private static final long serialVersionUID = -2915560151426738203L;

    public ProcessingException(String message, Exception cause) {
        super(message, cause);
    }
    
    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(Exception cause) {
        this("Exception during processing", cause);
    }
    
}
