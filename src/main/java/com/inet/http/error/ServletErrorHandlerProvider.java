package com.inet.http.error;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extension that sends the error page for some requests. {@link ServletErrorHandler} uses the provider with the
 * highest priority.
 */
@InternalApi
public interface ServletErrorHandlerProvider {

    /**
     * Returns the priority of this provider for an error.
     *
     * @param request the request that caused the error
     * @param response the response
     * @param th the error
     * @return the priority; a negative value if this provider does not handle the error
     */
    int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th );

    /**
     * Sends the error page to the client.
     *
     * @param request the request that caused the error
     * @param response the response
     * @param th the error
     */
    void sendErrorPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th );
}
