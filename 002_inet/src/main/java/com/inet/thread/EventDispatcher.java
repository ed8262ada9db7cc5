package com.inet.thread;

import com.inet.annotations.InternalApi;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Dispatches events to registered listeners.
 *
 * @param <T> the type of the listeners
 */
@InternalApi
public class EventDispatcher<T>
{

    private final boolean synchronous;

    /**
     * Create a dispatcher.
     *
     * @param synchronous true to call the listeners in the calling thread; false to call them in a background thread
     */
    public EventDispatcher( boolean synchronous )
    {
        this.synchronous = synchronous;
    }

    /**
     * Register a listener.
     *
     * @param listener the listener
     */
    public void registerListener( @Nonnull T listener )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Unregister a listener.
     *
     * @param listener the listener
     */
    public void unregisterListener( @Nonnull T listener )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Dispatch an event to all registered listeners.
     *
     * @param event the action that is called with each listener
     */
    public void dispatchEvent( @Nonnull Consumer<T> event )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
