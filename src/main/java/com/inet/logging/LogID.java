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
     * Each thread has its own id. A pooled thread keeps its id until reset() or setID() is called,
     * so it carries over to the next task unless reset.
     */
    private static final ThreadLocal<String> ID = new ThreadLocal<>();

    /**
     * Get the log id of the current thread.
     *
     * @return the id or null
     */
    @Nullable
    public static String getID()
    {
        return ID.get();
    }

    /**
     * Set the log id of the current thread.
     *
     * @param id the new id
     */
    public static void setID( @Nullable String id )
    {
        ID.set( id );
    }

    /**
     * Reset the log id of the current thread, for example for a new request.
     */
    public static void reset()
    {
        ID.remove();
    }
}
