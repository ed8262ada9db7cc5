package com.inet.http.websocket;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler of a WebSocket event that a client sends. Implementations are registered as extension at the
 * ServerPluginManager and found by their event name.
 *
 * @param <IN> the type of the payload of the event
 */
@InternalApi
public abstract class WebSocketEvent<IN> {

    /**
     * Returns the name of the event that this handler handles.
     *
     * @return the event name
     */
    @Nonnull
    public abstract String getEventName();

    /**
     * Returns the type to read the payload of the event with; an InputStream type gets the raw data.
     *
     * @return the payload type
     */
    @Nonnull
    public Type getPayloadType() {
        // the type argument that the subclass gives to WebSocketEvent
        Class<?> clazz = getClass();
        // Walks up to the class that extends WebSocketEvent directly, since only its generic
        // superclass holds the IN argument; for B extends A extends WebSocketEvent<String>, this
        // stops at A.
        while( clazz.getSuperclass() != WebSocketEvent.class ) {
            clazz = clazz.getSuperclass();
        }
        Type type = clazz.getGenericSuperclass();
        if( type instanceof ParameterizedType ) {
            Type payloadType = ((ParameterizedType)type).getActualTypeArguments()[0];
            // A subclass that passes a type parameter on, as in class X<T> extends
            // WebSocketEvent<T>, leaves only a TypeVariable, which the payload cannot be read
            // into.
            if( !(payloadType instanceof TypeVariable) ) {
                return payloadType;
            }
        }
        // A raw subclass without a type argument also ends here, so its payload is read with type
        // Object.
        return Object.class;
    }

    /**
     * Returns the payload as the input type of this handler.
     *
     * @param data the payload as read
     * @return the payload
     */
    @SuppressWarnings( "unchecked" )
    @Nullable
    public IN getPayload( @Nullable Object data ) {
        // the data was read with the payload type
        return (IN)data;
    }

    /**
     * Handles the event.
     *
     * @param eventHandler the event handler that received the event
     * @param connection the connection that sent the event, may be null if the event does not come from a client
     * @param payload the payload of the event
     * @throws IOException if sending a response fails
     */
    public abstract void handle( @Nonnull WebSocketEventHandler eventHandler, @Nullable WebsocketConnection connection, @Nullable IN payload ) throws IOException;
}
