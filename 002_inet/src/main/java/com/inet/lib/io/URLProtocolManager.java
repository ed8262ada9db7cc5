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

    private static final Map<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();

    static {
        try {
            // protocols that are not registered here get the handlers of the JDK
            URL.setURLStreamHandlerFactory( HANDLERS::get );
        } catch( Error ex ) {
            // another factory is already set in this Java VM
            ex.printStackTrace( System.err );
        }
    }

    /**
     * Registers the handler for a URL protocol.
     *
     * @param protocol the protocol name, for example "data"
     * @param handler the handler of the protocol
     */
    public static void register( @Nonnull String protocol, @Nonnull URLStreamHandler handler ) {
        HANDLERS.put( protocol, handler );
    }
}
