package com.inet.thread;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A task that runs with the session values of the thread that created it.
 */
@InternalApi
public abstract class BaseRunnableSession implements Runnable
{

    /**
     * Get the value of a {@link SessionLocal} in the session of this task.
     *
     * @param local the session local
     * @param <T> the type of the value
     * @return the value or null
     */
    @Nullable
    public <T> T getSessionValue( @Nonnull SessionLocal<T> local )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
