package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * A named logger that writes messages of the levels status, error, warning, info and debug.
 */
@InternalApi
public interface Logger
{

    /**
     * Whether debug messages are written.
     *
     * @return true if the debug level is enabled
     */
    boolean isDebug();

    /**
     * Whether info messages are written.
     *
     * @return true if the info level is enabled
     */
    boolean isInfo();

    /**
     * Whether warning messages are written.
     *
     * @return true if the warning level is enabled
     */
    boolean isWarning();

    /**
     * Whether error messages are written.
     *
     * @return true if the error level is enabled
     */
    boolean isError();

    /**
     * Write a debug message.
     *
     * @param message the message or a Throwable
     */
    void debug( Object message );

    /**
     * Write an info message.
     *
     * @param message the message or a Throwable
     */
    void info( Object message );

    /**
     * Write a warning.
     *
     * @param message the message or a Throwable
     */
    void warn( Object message );

    /**
     * Write an error.
     *
     * @param message the message or a Throwable
     */
    void error( Object message );

    /**
     * Write a status message.
     *
     * @param message the message
     */
    void status( Object message );
}
