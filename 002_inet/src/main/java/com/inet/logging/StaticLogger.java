package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A logger that does not use the logging system. Subclasses decide in {@link #log(LogLevel, Object)} where a message
 * goes.
 */
@InternalApi
public class StaticLogger implements Logger
{

    @Nonnull
    private final String name;

    /**
     * Create a logger.
     *
     * @param name the name of the logger
     */
    public StaticLogger( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * Write a message of the given level.
     *
     * @param level the level of the message
     * @param message the message or a Throwable
     */
    protected void log( LogLevel level, Object message )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDebug()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInfo()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWarning()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isError()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( Object message )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( Object message )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( Object message )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error( Object message )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void status( Object message )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
