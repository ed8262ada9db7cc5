package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.net.URLStreamHandler;

import javax.annotation.Nonnull;

/**
 * Registers the handlers of additional URL protocols.
 */
@InternalApi
public class URLProtocolManager {

    /**
     * Registers the handler for a URL protocol.
     *
     * @param protocol the protocol name, for example "data"
     * @param handler the handler of the protocol
     */
    public static void register( @Nonnull String protocol, @Nonnull URLStreamHandler handler ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
