package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

/**
 * Listener for the opening and closing of WebSocket and polling connections.
 */
@InternalApi
public interface WebSocketConnectionListener {

    /**
     * Called after a connection was opened.
     *
     * @param pollingID the polling ID of the connection
     */
    void connectionOpened( String pollingID );

    /**
     * Called before a connection is removed.
     *
     * @param pollingID the polling ID of the connection
     */
    void connectionClosed( String pollingID );
}
