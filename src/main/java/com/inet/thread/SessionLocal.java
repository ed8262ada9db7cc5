package com.inet.thread;

import com.inet.annotations.InternalApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A value that is bound to the session of the current thread. All threads of the same session see the same value.
 * A thread has its own session until it runs a {@link BaseRunnableSession}, which runs in the session of the thread
 * that created it.
 *
 * @param <T> the type of the value
 */
@InternalApi
public class SessionLocal<T>
{

    /**
     * The session of each thread: the values of all session locals, shared by the threads of the session.
     */
    private static final ThreadLocal<Map<SessionLocal<?>, Object>> SESSION = new ThreadLocal<>();

    /**
     * Get the value of the current session.
     *
     * @return the value or null
     */
    @Nullable
    public T get()
    {
        // Reading never creates a session, so a thread without one stays unbound.
        Map<SessionLocal<?>, Object> session = SESSION.get();
        return session == null ? null : getValue( session );
    }

    /**
     * Get the value of this local in a session.
     *
     * @param session the session
     * @return the value or null
     */
    @SuppressWarnings( "unchecked" )
    @Nullable
    T getValue( @Nonnull Map<SessionLocal<?>, Object> session )
    {
        return (T)session.get( this );
    }

    /**
     * Set the value of the current session.
     *
     * @param value the new value or null
     */
    public void set( @Nullable T value )
    {
        if( value == null ) {
            // A null value removes the key, since ConcurrentHashMap takes no null values; no
            // session is created just to remove.
            Map<SessionLocal<?>, Object> session = SESSION.get();
            if( session != null ) {
                session.remove( this );
            }
        } else {
            // This writes to the shared map, so every thread bound to the session sees the value.
            getSession().put( this, value );
        }
    }

    /**
     * Unbind the current thread from the session of this value.
     */
    public void removeThreadFromSession()
    {
        Map<SessionLocal<?>, Object> session = SESSION.get();
        // A thread whose session lacks this value keeps its session unchanged.
        if( session != null && session.containsKey( this ) ) {
            // the thread goes on with a session of its own that holds the other values
            Map<SessionLocal<?>, Object> own = new ConcurrentHashMap<>( session );
            own.remove( this );
            SESSION.set( own );
        }
    }

    /**
     * Unbind the current thread from the sessions of all values.
     */
    public static void allRemoveThreadFromSession()
    {
        // The next set creates a new empty session; get returns null until then.
        SESSION.remove();
    }

    /**
     * Get the session of the current thread, created if the thread has none.
     *
     * @return the session
     */
    @Nonnull
    static Map<SessionLocal<?>, Object> getSession()
    {
        Map<SessionLocal<?>, Object> session = SESSION.get();
        if( session == null ) {
            session = new ConcurrentHashMap<>();
            SESSION.set( session );
        }
        return session;
    }

    /**
     * Bind the current thread to a session.
     *
     * @param session the session or null for none
     * @return the previous session of the thread or null
     */
    @Nullable
    static Map<SessionLocal<?>, Object> setSession( @Nullable Map<SessionLocal<?>, Object> session )
    {
        Map<SessionLocal<?>, Object> previous = SESSION.get();
        if( session == null ) {
            // Unbinding, so a later getSession creates a new session instead of reusing this one.
            SESSION.remove();
        } else {
            SESSION.set( session );
        }
        return previous;
    }
}
