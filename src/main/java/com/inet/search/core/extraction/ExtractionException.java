/*
 * Checked exception for extraction failures. Its constructors mirror those of Exception, so it can
 * carry a message, a cause or both, as EMLExtractor does when wrapping parse errors.
 */
package com.inet.search.core.extraction;

public class ExtractionException extends Exception {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -6917451135516305077L;

    public ExtractionException() {
        super();
    }

    /**
     *@param message
     */
    public ExtractionException(String message) {
        super(message);
    }

    /**
     *@param message
     *@param cause
     */
    public ExtractionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     *@param cause
     */
    public ExtractionException(Throwable cause) {
        super(cause);
    }
}
