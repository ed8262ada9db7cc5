/*
 * Exercises static helpers: URL path encoding and decoding, locale parsing, string checks and
 * error messages, matching passwords against stored PBKDF2 hashes, and reading, resolving and
 * deleting files inside a JUnit temporary folder.
 */
package com.inet.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The string, encoding, file, locale and password helpers.
 */
public class LibUtilTest {

    @Test
    public void stringsPathsAndLocales() {
        // Mixes a space, non-ASCII letters, a plus and a percent so that each escaping rule shows
        // up in one path.
        String path = "/a b/ä+ö%/x.txt";
        String encoded = EncodingFunctions.encodeUrlPath( path );
        // The space becomes %20, ä and ö become their two UTF-8 bytes (%C3%A4, %C3%B6) and the
        // percent becomes %25, while the slashes and the plus are kept.
        assertEquals( "/a%20b/%C3%A4+%C3%B6%25/x.txt", encoded );
        assertEquals( path, EncodingFunctions.decodeUrlPath( encoded ) );
        // an incomplete escape stays as it is
        assertEquals( "50%/%4", EncodingFunctions.decodeUrlPath( "50%/%4" ) );

        // A bare language, language_COUNTRY and language-COUNTRY are all accepted.
        assertEquals( Locale.GERMAN, LocaleUtils.valueOf( "de" ) );
        assertEquals( Locale.US, LocaleUtils.valueOf( "en_US" ) );
        assertEquals( Locale.US, LocaleUtils.valueOf( "en-US" ) );

        assertTrue( StringFunctions.isEmpty( null ) );
        assertTrue( StringFunctions.isEmpty( "" ) );
        // Only null and the empty string count as empty; a blank is not trimmed away.
        assertFalse( StringFunctions.isEmpty( " " ) );
        // The InvocationTargetException is unwrapped to its cause's message. A throwable without a
        // message yields its simple class name instead.
        assertEquals( "broken", StringFunctions.getUserFriendlyErrorMessage( new InvocationTargetException( new IOException( "broken" ) ) ) );
        assertEquals( "NullPointerException", StringFunctions.getUserFriendlyErrorMessage( new NullPointerException() ) );
    }

    @Test
    public void passwordHashes() throws GeneralSecurityException {
        byte[] salt = "0123456789abcdef".getBytes( StandardCharsets.US_ASCII );
        // Builds the stored form by hand: PBKDF2 with HMAC-SHA256, 1000 iterations, a 16-byte salt
        // and a 256-bit key, joined as iterations:Base64 salt:Base64 key.
        byte[] key = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( new PBEKeySpec( "secret".toCharArray(), salt, 1000, 256 ) ).getEncoded();
        String hash = "1000:" + Base64.getEncoder().encodeToString( salt ) + ":" + Base64.getEncoder().encodeToString( key );
        assertTrue( PasswordHashing.isMatching( hash, "secret".toCharArray() ) );
        // The comparison is case sensitive.
        assertFalse( PasswordHashing.isMatching( hash, "Secret".toCharArray() ) );
        // A null hash gives false rather than an exception. So does a value without the
        // colon-separated parts, and one whose iteration count is no number and whose parts are no
        // Base64.
        assertFalse( PasswordHashing.isMatching( null, "secret".toCharArray() ) );
        assertFalse( PasswordHashing.isMatching( "secret", "secret".toCharArray() ) );
        assertFalse( PasswordHashing.isMatching( "x:%:%", "secret".toCharArray() ) );
    }

    @Test
    public void filesAndDirectories( @TempDir Path dir ) throws IOException {
        Path file = dir.resolve( "a/b/c.txt" );
        Files.createDirectories( file.getParent() );
        Files.write( file, "äb".getBytes( StandardCharsets.UTF_8 ) );
        assertEquals( "äb", IOFunctions.readString( file.toFile(), StandardCharsets.UTF_8 ) );
        // A file: URL converts back to the same File.
        assertEquals( file.toFile(), IOFunctions.getFile( file.toUri().toURL() ) );
        // deleteDir removes the folder with everything below it and returns true. A second call on
        // the folder that is gone returns false.
        assertTrue( IOFunctions.deleteDir( dir.resolve( "a" ).toFile() ) );
        assertFalse( Files.exists( dir.resolve( "a" ) ) );
        assertFalse( IOFunctions.deleteDir( dir.resolve( "a" ).toFile() ) );

        Files.createDirectories( file.getParent() );
        Files.write( file, new byte[1] );
        // The Path overload removes the tree as well, including the one-byte file.
        IOFunctions.deleteDir( dir.resolve( "a" ) );
        assertFalse( Files.exists( dir.resolve( "a" ) ) );
        // nothing to delete
        IOFunctions.deleteDir( dir.resolve( "a" ) );
    }
}
