package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.io.PrintStream;

import javax.annotation.Nonnull;

/**
 * Writes the logging events formatted to the log stream, by default the console.
 */
@InternalApi
public class FormattedLogStream implements LoggingAppender
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Use the specific stream for the log output and the system out and err messages.
     *
     * @param stream the stream to write the messages
     */
    public void setLogStream( PrintStream stream )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Get the stream of the log output.
     *
     * @return the stream
     */
    public PrintStream getLogStream()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Set the counter that adds CPU and memory traces to the header data.
     *
     * @param counter the counter
     */
    public void setTraceCounter( TraceCounter counter )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Close the log stream. Nothing is written after this call.
     */
    public void closeStream()
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
