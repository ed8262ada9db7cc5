package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nonnull;

/**
 * The queue of logging events between the logging threads and the logging spooler.
 */
@InternalApi
public class LogBuffer
{

    /**
     * Without a capacity the queue holds up to Integer.MAX_VALUE events, so add never blocks the
     * logging thread. Only take() waits.
     */
    private static final BlockingQueue<LoggingEvent> QUEUE = new LinkedBlockingQueue<>();

    /**
     * Add an event at the end of the queue.
     *
     * @param event the event
     */
    public static void add( @Nonnull LoggingEvent event )
    {
        QUEUE.add( event );
    }

    /**
     * Whether the queue is empty.
     *
     * @return true if no event is queued
     */
    public static boolean isEmpty()
    {
        return QUEUE.isEmpty();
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
        return QUEUE.take();
    }
}
