package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ping event, which a client sends to keep its connection alive.
 */
@InternalApi
public class PingWebSocketEvent extends WebSocketEvent<Void> {

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getEventName() {
        return "ping";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( @Nonnull WebSocketEventHandler eventHandler, @Nullable WebsocketConnection connection, @Nullable Void payload ) throws IOException {
        // Without a connection the ping gets no reply.
        if( connection != null ) {
            // The reply is a "pong" event with no payload.
            connection.sendEvent( "pong", null );
        }
    }
}
