package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.DebugUtils;
import com.inet.permissions.AccessDeniedException;

import java.io.FileNotFoundException;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
        if( th instanceof FileNotFoundException ) {
            return HttpServletResponse.SC_NOT_FOUND;
        }
        if( th instanceof AccessDeniedException ) {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        if( th instanceof ServiceUnavailableException ) {
            return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * Check if the stack trace of an error must be hidden from the user of the request.
     *
     * @param th the error
     * @param request the current request
     * @return true if only the message may be shown
     */
    public static boolean isHideStackTraceToUser( @Nonnull Throwable th, @Nonnull HttpServletRequest request ) {
        // the stack trace shows the inside of the server, only in debug mode
        return !DebugUtils.DEBUG;
    }
}
