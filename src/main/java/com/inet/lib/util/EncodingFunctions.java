package com.inet.lib.util;

import com.inet.annotations.InternalApi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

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
        StringBuilder builder = new StringBuilder( path.length() );
        // This works on the UTF-8 bytes, so a non-ASCII character becomes several escapes, e.g.
        // "ä" becomes "%C3%A4".
        for( byte b : path.getBytes( StandardCharsets.UTF_8 ) ) {
            // The mask maps the signed byte to 0..255, e.g. byte -61 gives 195, which is written
            // as "%C3".
            int c = b & 0xFF;
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/-_.~!$&'()*+,;=:@".indexOf( c ) >= 0 ) {
                builder.append( (char)c );
            } else {
                // Two upper-case hex digits follow, high nibble first.
                builder.append( '%' ).append( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) ).append( Character.toUpperCase( Character.forDigit( c & 0xF, 16 ) ) );
            }
        }
        return builder.toString();
    }

    /**
     * Decode a percent-encoded path part of a URL.
     *
     * @param path the encoded path
     * @return the plain path
     */
    @Nonnull
    public static String decodeUrlPath( @Nonnull String path ) {
        // Without any '%' the same string instance is returned.
        if( path.indexOf( '%' ) < 0 ) {
            return path;
        }
        // unlike URLDecoder, a '+' stays a '+' in a path
        StringBuilder builder = new StringBuilder( path.length() );
        int i = 0;
        while( i < path.length() ) {
            // A '%' that is not followed by two hex digits is copied as it is, e.g. "100%" stays
            // "100%".
            if( !isEscape( path, i ) ) {
                builder.append( path.charAt( i++ ) );
                continue;
            }
            // a run of escaped bytes is decoded together, it can hold a multi-byte UTF-8 character
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for( ; isEscape( path, i ); i += 3 ) {
                bytes.write( Integer.parseInt( path.substring( i + 1, i + 3 ), 16 ) );
            }
            // Bytes that are not valid UTF-8 become replacement characters, because the String
            // constructor does not throw.
            builder.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
        }
        return builder.toString();
    }

    /**
     * Check if a percent escape of a byte starts at the given position.
     *
     * @param path the encoded path
     * @param i the position
     * @return true if "%" and two hex digits follow
     */
    private static boolean isEscape( String path, int i ) {
        // The length check keeps both digits inside the string, so a trailing "%4" is not an
        // escape.
        return i + 2 < path.length() && path.charAt( i ) == '%' && Character.digit( path.charAt( i + 1 ), 16 ) >= 0 && Character.digit( path.charAt( i + 2 ), 16 ) >= 0;
    }
}
