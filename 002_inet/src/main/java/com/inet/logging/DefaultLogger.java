package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The logger of the logging system. It passes its messages to the {@link LogManager}.
 */
@InternalApi
public class DefaultLogger implements Logger
{

    @Nonnull
    private final String name;

    /**
     * Create a logger.
     *
     * @param name the name of the logger
     */
    public DefaultLogger( @Nonnull String name )
    {
        this.name = name;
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
