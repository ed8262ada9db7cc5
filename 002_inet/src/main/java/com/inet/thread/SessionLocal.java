package com.inet.thread;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * A value that is bound to the session of the current thread. All threads of the same session see the same value.
 *
 * @param <T> the type of the value
 */
@InternalApi
public class SessionLocal<T>
{

    /**
     * Get the value of the current session.
     *
     * @return the value or null
     */
    @Nullable
    public T get()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Set the value of the current session.
     *
     * @param value the new value or null
     */
    public void set( @Nullable T value )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Unbind the current thread from the session of this value.
     */
    public void removeThreadFromSession()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Unbind the current thread from the sessions of all values.
     */
    public static void allRemoveThreadFromSession()
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
