package com.inet.shared.servlet;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Helper functions for servlets.
 */
@InternalApi
public class ServletUtils {

    /**
     * Creates the URL for a redirect of the request to the given URL.
     *
     * @param request the current request
     * @param url the target URL
     * @return the URL to send in the redirect
     */
    @Nonnull
    public static String createRedirectURL( @Nonnull HttpServletRequest request, @Nonnull String url ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
