package com.inet.http.error;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the error as JSON to clients that expect a JSON response.
 */
@InternalApi
public class JsonErrorHandlerProvider implements ServletErrorHandlerProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendErrorPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
