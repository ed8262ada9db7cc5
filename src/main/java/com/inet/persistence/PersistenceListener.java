package com.inet.persistence;

import com.inet.annotations.InternalApi;

/**
 * Receives the events sent by the nodes with {@link Persistence#sendEvent(Object)}.
 *
 * @param <T> the type of the events
 */
@InternalApi
public interface PersistenceListener<T> {

    /**
     * Called for a received event.
     *
     * @param event the event
     */
    void eventReceived( T event );
}
