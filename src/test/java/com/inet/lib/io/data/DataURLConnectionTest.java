/*
 * Reads data: URLs through java.net.URL once the core plugin's static initializer has registered
 * the protocol handler. It checks the decoded bytes and the reported content type for the base64,
 * plain and parameterized forms, and how a missing comma or invalid base64 fail: reading throws an
 * IOException while the content type is null.
 */
package com.inet.lib.io.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.plugin.InetcoreServerPlugin;

/**
 * Reading "data:" URLs after the core plugin has registered the protocol.
 */
public class DataURLConnectionTest {

    @BeforeAll
    public static void registerProtocol() throws ClassNotFoundException {
        // the static block of the core plugin registers the protocol
        Class.forName( InetcoreServerPlugin.class.getName(), true, InetcoreServerPlugin.class.getClassLoader() );
    }

    private static byte[] read( String url ) throws IOException {
        try( InputStream in = new URL( url ).openStream() ) {
            return in.readAllBytes();
        }
    }

    @Test
    public void dataUrlGivesTheDecodedBytesAndTheContentType() throws IOException {
        // Includes a byte above ASCII, a zero and -1, so the round trip covers bytes outside
        // printable text.
        byte[] png = { (byte)0x89, 'P', 'N', 'G', 0, -1 };
        String url = "data:image/png;base64," + Base64.getEncoder().encodeToString( png );
        assertArrayEquals( png, read( url ) );
        // The content type is the media type without the base64 marker.
        assertEquals( "image/png", new URL( url ).openConnection().getContentType() );
    }

    @Test
    public void formsOfDataUrls() throws IOException {
        URLConnection plain = new URL( "data:,a%20b" ).openConnection();
        // With no media type, text/plain is reported.
        assertEquals( "text/plain", plain.getContentType() );
        // no percent-decoding without base64
        assertArrayEquals( "a%20b".getBytes( StandardCharsets.ISO_8859_1 ), plain.getInputStream().readAllBytes() );
        assertEquals( "text/html", new URL( "data:text/html,<b>x</b>" ).openConnection().getContentType() );
        // base64 is the last parameter of the media type
        URLConnection charset = new URL( "data:text/plain;charset=utf-8;base64,SGk=" ).openConnection();
        // The charset parameter stays in the content type; only the base64 marker is removed.
        assertEquals( "text/plain;charset=utf-8", charset.getContentType() );
        assertArrayEquals( "Hi".getBytes( StandardCharsets.ISO_8859_1 ), charset.getInputStream().readAllBytes() );

        IOException ex = assertThrows( IOException.class, () -> read( "data:text/plain" ) );
        assertTrue( ex.getMessage().contains( "Missing a comma" ), ex.getMessage() );
        // The same malformed URL gives a null content type rather than an exception.
        assertNull( new URL( "data:text/plain" ).openConnection().getContentType() );
        // data that is not base64
        assertThrows( IOException.class, () -> read( "data:image/png;base64,*" ) );
        assertNull( new URL( "data:image/png;base64,*" ).openConnection().getContentType() );
    }
}
