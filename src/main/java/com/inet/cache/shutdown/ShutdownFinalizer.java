package com.inet.cache.shutdown;

import com.inet.annotations.InternalApi;

/**
 * A task that runs when the server shuts down.
 */
@InternalApi
public interface ShutdownFinalizer
{

    /**
     * Called on shutdown.
     */
    void onShutdown();

    /**
     * The order of this finalizer. Finalizers with a lower value run first.
     *
     * @return the order
     */
    default int order()
    {
        // Finalizers with equal orders run in the order they were registered, since the sort is
        // stable.
        return 0;
    }
}
