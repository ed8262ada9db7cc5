package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A logger that does not use the logging system. Subclasses decide in {@link #log(LogLevel, Object)} where a message
 * goes; all levels are enabled. Without a subclass the messages go to the console.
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
        // Throwables print their stack trace to System.err. Any other message, null included, goes
        // to System.out as its string form. The level is ignored here.
        if( message instanceof Throwable ) {
            ((Throwable)message).printStackTrace();
        } else {
            System.out.println( message );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDebug()
    {
        // All is* methods return true, so callers guarding with them always build their messages.
        // Any filtering is left to a subclass's log(), as the Config fallback in LogManager does.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInfo()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWarning()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isError()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( Object message )
    {
        log( LogLevel.DEBUG, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( Object message )
    {
        log( LogLevel.INFO, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( Object message )
    {
        log( LogLevel.WARNING, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error( Object message )
    {
        log( LogLevel.ERROR, message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void status( Object message )
    {
        log( LogLevel.STATUS, message );
    }
}
