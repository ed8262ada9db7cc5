package com.inet.lib.json;

import com.inet.annotations.InternalApi;

/**
 * Unchecked exception for errors while converting between Java objects and JSON.
 */
@InternalApi
public class JsonException extends RuntimeException {

    /**
     * Creates an exception with a message.
     *
     * @param message the detail message
     */
    public JsonException( String message ) {
        super( message );
    }

    /**
     * Creates an exception with a message and a cause.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public JsonException( String message, Throwable cause ) {
        super( message, cause );
    }

    /**
     * Returns a JsonException for the given exception.
     *
     * @param cause the exception that occurred
     * @return the JsonException to throw
     */
    public static JsonException create( Exception cause ) {
        // An existing JsonException is returned as is, keeping its message and stack trace.
        if( cause instanceof JsonException ) {
            return (JsonException)cause;
        }
        // The message is cause.toString(), the class name followed by the cause's message.
        return new JsonException( cause.toString(), cause );
    }
}
