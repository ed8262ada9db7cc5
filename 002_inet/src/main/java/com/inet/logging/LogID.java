package com.inet.logging;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * The log id of the current thread. It is added to every logging event of the thread.
 */
@InternalApi
public class LogID
{

    /**
     * Get the log id of the current thread.
     *
     * @return the id or null
     */
    @Nullable
    public static String getID()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Set the log id of the current thread.
     *
     * @param id the new id
     */
    public static void setID( @Nullable String id )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Reset the log id of the current thread, for example for a new request.
     */
    public static void reset()
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
