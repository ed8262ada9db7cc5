package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The queue of logging events between the logging threads and the logging spooler.
 */
@InternalApi
public class LogBuffer
{

    /**
     * Add an event at the end of the queue.
     *
     * @param event the event
     */
    public static void add( @Nonnull LoggingEvent event )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Whether the queue is empty.
     *
     * @return true if no event is queued
     */
    public static boolean isEmpty()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Remove the first event of the queue, waiting for one if the queue is empty.
     *
     * @return the event
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    @Nonnull
    public static LoggingEvent take() throws InterruptedException
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
