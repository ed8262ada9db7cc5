package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;

/**
 * The WebSocket endpoint under the "/public" path, whose connections are authenticated as guest account.
 */
@InternalApi
public class AnonymousWebSocketEndpoint extends WebSocketEndpoint {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen( Session session, EndpointConfig config ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
