package com.inet.http;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Session listener that keeps track of the active HTTP sessions.
 */
@InternalApi
public class ExpandableHttpSessionListener implements HttpSessionListener {

    /**
     * A concurrent set, so sessions can be added and removed on different threads while others
     * read it.
     */
    private static final Set<HttpSession> ACTIVE_SESSIONS = ConcurrentHashMap.newKeySet();

    /**
     * Returns the sessions that are currently active.
     *
     * @return the active sessions
     */
    @Nonnull
    public static Collection<HttpSession> getActiveSessions() {
        // Returns a snapshot copy; later session changes do not show in it, and callers may change
        // it freely.
        return new ArrayList<>( ACTIVE_SESSIONS );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionCreated( HttpSessionEvent se ) {
        ACTIVE_SESSIONS.add( se.getSession() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent se ) {
        ACTIVE_SESSIONS.remove( se.getSession() );
    }
}
