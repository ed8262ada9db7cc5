package com.inet.logging;

import com.inet.annotations.InternalApi;

/**
 * The level of a log message. A lower value is more important.
 */
@InternalApi
public enum LogLevel
{
    /** status messages */
    STATUS( 0 ),
    /** errors */
    ERROR( 1 ),
    /** warnings */
    WARNING( 2 ),
    /** info messages */
    INFO( 3 ),
    /** debug messages */
    DEBUG( 4 );

    /**
     * Levels are compared by this number. For example, getValue() <= 1 passes only STATUS (0) and
     * ERROR (1), so the numbers must keep their order.
     */
    private final int value;

    /**
     * Create a level.
     *
     * @param value the numeric value of the level
     */
    private LogLevel( int value )
    {
        this.value = value;
    }

    /**
     * Get the numeric value of the level. A lower value is more important.
     *
     * @return the value
     */
    public int getValue()
    {
        return value;
    }
}
