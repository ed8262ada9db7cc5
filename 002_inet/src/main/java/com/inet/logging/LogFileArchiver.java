package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Writes the logging events to the log file and archives it when it becomes too large.
 */
@InternalApi
public class LogFileArchiver extends FileArchiver implements LoggingAppender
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
     * {@inheritDoc}
     */
    @Override
    protected File getFile()
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
