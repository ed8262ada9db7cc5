package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.lib.util.DebugUtils;
import com.inet.permissions.AccessDeniedException;

import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;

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
        // Only the error's own class counts: a 403 or 404 cause wrapped inside another exception
        // falls through to 500.
        if( th instanceof AccessDeniedException || th instanceof SecurityException ) {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        if( th instanceof FileNotFoundException || th instanceof NoSuchFileException ) {
            return HttpServletResponse.SC_NOT_FOUND;
        }
        if( th instanceof ServiceUnavailableException ) {
            return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        }
        // Every other error is 500, the only code whose stack trace isHideStackTraceToUser lets
        // through, and only while debug mode is on.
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
        // the message describes an expected error; the stack trace of an internal error is shown only in debug mode
        return !DebugUtils.DEBUG || getHttpStatusCode( th ) != HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
}
