package com.inet.thread;

import com.inet.annotations.InternalApi;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A task that runs with the session values of the thread that created it. The thread that runs it joins that
 * session for the time of {@link #runSession()}, so the values set by either thread are seen by the other.
 */
@InternalApi
public abstract class BaseRunnableSession implements Runnable
{

    /**
     * Taken in the creating thread; getSession creates a session if that thread has none, so this
     * is never null and is shared with the creator.
     */
    private final Map<SessionLocal<?>, Object> session = SessionLocal.getSession();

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
        return local.getValue( session );
    }

    /**
     * Run {@link #runSession()} in the session of this task. The thread returns to its own session afterwards.
     */
    @Override
    public final void run()
    {
        Map<SessionLocal<?>, Object> previous = SessionLocal.setSession( session );
        try {
            runSession();
        } finally {
            // Restored in finally, so a pooled thread leaves this session even when runSession
            // throws; a null previous session unbinds the thread.
            SessionLocal.setSession( previous );
        }
    }

    /**
     * The work of this task, done in the session of the thread that created it.
     */
    protected abstract void runSession();
}
