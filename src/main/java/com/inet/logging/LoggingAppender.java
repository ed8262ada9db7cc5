package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Receives the events of the logging system, for example to write them to an output.
 */
@InternalApi
public interface LoggingAppender
{

    /**
     * Handle a logging event.
     *
     * @param event the event
     */
    void append( @Nonnull LoggingEvent event );
}
