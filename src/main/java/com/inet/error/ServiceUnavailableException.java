package com.inet.error;

import com.inet.annotations.InternalApi;

/**
 * Thrown if a service that is needed is not available at the moment.
 */
@InternalApi
public class ServiceUnavailableException extends RuntimeException {

    /**
     * Creates the exception.
     *
     * @param message the description of the problem
     */
    public ServiceUnavailableException( String message ) {
        // Unchecked, so it passes through callers undeclared, and ErrorCodeHelper maps it to 503.
        super( message );
    }
}
