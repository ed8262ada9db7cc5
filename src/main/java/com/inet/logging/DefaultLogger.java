package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The logger of the logging system. It passes its messages to the {@link LogManager}. The level of the module is
 * read from the system property "log.level.&lt;name&gt;", else from "log.level", as the name of a {@link LogLevel}
 * (e.g. "debug"); the default is {@link LogLevel#WARNING}. Status messages are always written.
 */
@InternalApi
public class DefaultLogger implements Logger
{

    @Nonnull
    private final String name;

    @Nonnull
    private final String levelProperty;

    /**
     * Create a logger.
     *
     * @param name the name of the logger
     */
    public DefaultLogger( @Nonnull String name )
    {
        this.name = name;
        // The property name is built once, e.g. the name "pdf" reads "log.level.pdf".
        this.levelProperty = "log.level." + name;
    }

    /**
     * Get the level of this module from the settings.
     *
     * @return the level
     */
    @Nonnull
    private LogLevel getLevel()
    {
        // The properties are read on every check, so a changed level takes effect without
        // recreating the logger.
        String level = System.getProperty( levelProperty );
        if( level == null ) {
            // The global property is only used when the module property is unset. An unknown
            // module value does not fall back to it and gives WARNING.
            level = System.getProperty( "log.level" );
        }
        if( level != null ) {
            for( LogLevel logLevel : LogLevel.values() ) {
                // The match ignores case and surrounding spaces, e.g. " Debug " selects DEBUG.
                if( logLevel.name().equalsIgnoreCase( level.trim() ) ) {
                    return logLevel;
                }
            }
        }
        return LogLevel.WARNING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDebug()
    {
        // A level is enabled when the configured value is at least its own, so the order of the
        // LogLevel values decides which levels include which.
        return getLevel().getValue() >= LogLevel.DEBUG.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInfo()
    {
        return getLevel().getValue() >= LogLevel.INFO.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWarning()
    {
        return getLevel().getValue() >= LogLevel.WARNING.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isError()
    {
        return getLevel().getValue() >= LogLevel.ERROR.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug( Object message )
    {
        // Each call reads the properties again through the check.
        if( isDebug() ) {
            LogManager.logEvent( name, LogLevel.DEBUG, message );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info( Object message )
    {
        if( isInfo() ) {
            LogManager.logEvent( name, LogLevel.INFO, message );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn( Object message )
    {
        if( isWarning() ) {
            LogManager.logEvent( name, LogLevel.WARNING, message );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error( Object message )
    {
        if( isError() ) {
            LogManager.logEvent( name, LogLevel.ERROR, message );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void status( Object message )
    {
        // No level check is made, so status messages pass even at the lowest level.
        LogManager.logEvent( name, LogLevel.STATUS, message );
    }
}
