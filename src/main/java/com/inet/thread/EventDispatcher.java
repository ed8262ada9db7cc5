package com.inet.thread;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Dispatches events to registered listeners. The events of a dispatcher reach the listeners in the order they were
 * dispatched, also in the background; an error of a listener is logged and the others still get the event.
 *
 * @param <T> the type of the listeners
 */
@InternalApi
public class EventDispatcher<T>
{

    /**
     * Daemon threads, so pending background deliveries do not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR  = Executors.newCachedThreadPool( r -> {
        Thread thread = new Thread( r, "EventDispatcher" );
        thread.setDaemon( true );
        return thread;
    } );

    private final boolean                synchronous;

    /**
     * Registering or removing a listener during a delivery is allowed; a running delivery keeps
     * the list as it was when it started.
     */
    private final List<T>                listeners = new CopyOnWriteArrayList<>();

    private final Queue<Consumer<T>>     queue     = new ArrayDeque<>();

    private boolean                      running;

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
        listeners.add( listener );
    }

    /**
     * Unregister a listener.
     *
     * @param listener the listener
     */
    public void unregisterListener( @Nonnull T listener )
    {
        listeners.remove( listener );
    }

    /**
     * Get the registered listeners.
     *
     * @return the listeners in the order of their registration
     */
    @Nonnull
    public List<T> getListeners()
    {
        return Collections.unmodifiableList( listeners );
    }

    /**
     * Dispatch an event to all registered listeners.
     *
     * @param event the action that is called with each listener
     */
    public void dispatchEvent( @Nonnull Consumer<T> event )
    {
        if( synchronous ) {
            deliver( event );
            return;
        }
        // At most one background task runs per dispatcher, which keeps the order of the events.
        // The flag is checked under the same lock in which deliverQueued clears it, so an event
        // added just as the worker finds the queue empty starts a new worker.
        synchronized( queue ) {
            queue.add( event );
            if( running ) {
                return;
            }
            running = true;
        }
        // Started outside the lock, so dispatching threads do not wait on the executor while
        // holding the queue.
        EXECUTOR.execute( this::deliverQueued );
    }

    /**
     * Deliver the queued events one after the other until the queue is empty.
     */
    private void deliverQueued()
    {
        while( true ) {
            Consumer<T> event;
            synchronized( queue ) {
                event = queue.poll();
                // Cleared in the same block as the empty poll; a later dispatchEvent then sees
                // false and starts a new worker.
                if( event == null ) {
                    running = false;
                    return;
                }
            }
            deliver( event );
        }
    }

    /**
     * Call the event with each registered listener.
     *
     * @param event the action that is called with each listener
     */
    private void deliver( @Nonnull Consumer<T> event )
    {
        for( T listener : listeners ) {
            try {
                event.accept( listener );
            } catch( Throwable th ) {
                LogManager.getConfigLogger().error( th );
            }
        }
    }
}
