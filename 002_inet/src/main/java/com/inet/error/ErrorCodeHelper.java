package com.inet.error;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Maps errors to what the client is sent.
 */
@InternalApi
public class ErrorCodeHelper {

    /**
     * Get the HTTP status code for an error.
     *
     * @param th the error
     * @return the HTTP status code
     */
    public static int getHttpStatusCode( @Nonnull Throwable th ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Check if the stack trace of an error must be hidden from the user of the request.
     *
     * @param th the error
     * @param request the current request
     * @return true if only the message may be shown
     */
    public static boolean isHideStackTraceToUser( @Nonnull Throwable th, @Nonnull HttpServletRequest request ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
