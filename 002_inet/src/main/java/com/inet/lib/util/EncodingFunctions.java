package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Encoding and decoding of strings.
 */
@InternalApi
public class EncodingFunctions {

    /**
     * Percent-encode the path part of a URL. The slashes are kept.
     *
     * @param path the plain path
     * @return the encoded path
     */
    @Nonnull
    public static String encodeUrlPath( @Nonnull String path ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Decode a percent-encoded path part of a URL.
     *
     * @param path the encoded path
     * @return the plain path
     */
    @Nonnull
    public static String decodeUrlPath( @Nonnull String path ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
