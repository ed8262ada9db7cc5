package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;
import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The configuration of a WebSocket endpoint of the {@link WebSocketServlet} under a path.
 */
@InternalApi
public class WebSocketServerEndpoint implements ServerEndpointConfig {

    /**
     * Stored as given; getPath returns it to the container unchanged, and the "/public" variant
     * only prefixes it.
     */
    private final String path;

    /**
     * Returned as is, so the handshake configurator can add entries to it.
     */
    private final Map<String, Object> userProperties = new HashMap<>();

    /**
     * Creates the configuration.
     *
     * @param path the path of the endpoint
     */
    public WebSocketServerEndpoint( @Nonnull String path ) {
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getEndpointClass() {
        // The subclass created in WebSocketServlet.init overrides this for the "/public" path.
        return WebSocketEndpoint.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSubprotocols() {
        // No subprotocols, extensions, encoders or decoders are declared; events travel as binary
        // frames of JSON that WebsocketConnection builds itself.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Extension> getExtensions() {
        return Collections.emptyList();
    }

    /**
     * Returns the configurator, which passes the HttpSession of the handshake to the endpoint in the user properties.
     */
    @Override
    public Configurator getConfigurator() {
        // A new configurator is created on every call; it keeps no state of its own.
        return new Configurator() {
            @Override
            public void modifyHandshake( ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response ) {
                // Keyed by the HttpSession class name, which is the key
                // WebsocketConnection.getActiveHttpSession reads back.
                sec.getUserProperties().put( HttpSession.class.getName(), request.getHttpSession() );
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Class<? extends Encoder>> getEncoders() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Class<? extends Decoder>> getDecoders() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }
}
