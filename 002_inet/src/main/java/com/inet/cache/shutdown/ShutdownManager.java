package com.inet.cache.shutdown;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Runs the registered {@link ShutdownFinalizer}s when the server shuts down.
 */
@InternalApi
public class ShutdownManager
{

    /**
     * Register a finalizer.
     *
     * @param finalizer the finalizer
     */
    public static void add( @Nonnull ShutdownFinalizer finalizer )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
