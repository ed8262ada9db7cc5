package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Registers the handlers of additional URL protocols.
 */
@InternalApi
public class URLProtocolManager {

    /**
     * A ConcurrentHashMap lets the factory look up handlers without the lock; an unregistered
     * protocol gives null, so the JVM uses its own handler.
     */
    private static final Map<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();

    /**
     * Registers the handler for a URL protocol.
     *
     * @param protocol the protocol name, for example "data"
     * @param handler the handler of the protocol
     */
    public static void register( @Nonnull String protocol, @Nonnull URLStreamHandler handler ) {
        // The lock makes the empty check and the factory call one step, so two first registrations
        // cannot both set the factory.
        synchronized( HANDLERS ) {
            if( HANDLERS.isEmpty() ) {
                // the factory can be set only once in the JVM; it serves all protocols registered here
                URL.setURLStreamHandlerFactory( HANDLERS::get );
            }
            // A later registration of the same protocol replaces the earlier handler in the map.
            HANDLERS.put( protocol, handler );
        }
    }
}
