package com.inet.http;

import com.inet.annotations.InternalApi;

import java.util.Collection;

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
     * Returns the sessions that are currently active.
     *
     * @return the active sessions
     */
    @Nonnull
    public static Collection<HttpSession> getActiveSessions() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionCreated( HttpSessionEvent se ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sessionDestroyed( HttpSessionEvent se ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
