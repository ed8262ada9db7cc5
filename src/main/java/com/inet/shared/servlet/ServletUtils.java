package com.inet.shared.servlet;

import com.inet.annotations.InternalApi;

import java.net.URI;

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
     * @param url the target URL, absolute or relative to the URL of the request
     * @return the URL to send in the redirect
     */
    @Nonnull
    public static String createRedirectURL( @Nonnull HttpServletRequest request, @Nonnull String url ) {
        // A relative URL is resolved against the request URL, which holds no query string, so "b"
        // on ".../app/a" gives ".../app/b". An absolute URL comes back unchanged.
        return URI.create( request.getRequestURL().toString() ).resolve( url ).toString();
    }
}
