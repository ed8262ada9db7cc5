package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * An unsynchronized {@link Writer} that encodes the characters as UTF-8 into a byte stream.
 */
@InternalApi
public class UTF8StreamWriter extends Writer {

    private final OutputStream out;

    private final byte[]       buf = new byte[8192];

    private int                count;

    /**
     * A high surrogate whose low surrogate was not written yet, or 0.
     */
    private char               pendingHigh;

    /**
     * Creates a writer.
     *
     * @param out the target stream
     */
    public UTF8StreamWriter( OutputStream out ) {
        this.out = out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
        // Each char goes through write(int), so a surrogate pair split across calls is still
        // joined.
        for( int i = off; i < off + len; i++ ) {
            write( cbuf[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( String str, int off, int len ) throws IOException {
        for( int i = off; i < off + len; i++ ) {
            write( str.charAt( i ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int ch ) throws IOException {
        char c = (char)ch;
        // 4 bytes are the most one call adds: a 4-byte sequence, or '?' for a dropped high
        // surrogate plus a 3-byte char.
        if( count > buf.length - 4 ) {
            flushBuffer();
        }
        // A high surrogate from the previous call decides how this char is encoded.
        if( pendingHigh != 0 ) {
            char high = pendingHigh;
            pendingHigh = 0;
            if( Character.isLowSurrogate( c ) ) {
                int cp = Character.toCodePoint( high, c );
                // U+1F600 is written as F0 9F 98 80.
                buf[count++] = (byte)(0xF0 | (cp >> 18));
                buf[count++] = (byte)(0x80 | ((cp >> 12) & 0x3F));
                buf[count++] = (byte)(0x80 | ((cp >> 6) & 0x3F));
                buf[count++] = (byte)(0x80 | (cp & 0x3F));
                return;
            }
            // The current char is still encoded below after the '?'.
            buf[count++] = '?'; // a lone high surrogate
        }
        if( c < 0x80 ) {
            buf[count++] = (byte)c;
        } else if( c < 0x800 ) {
            // U+00E9 becomes C3 A9.
            buf[count++] = (byte)(0xC0 | (c >> 6));
            buf[count++] = (byte)(0x80 | (c & 0x3F));
        } else if( Character.isHighSurrogate( c ) ) {
            // Nothing is written for it until the next char arrives.
            pendingHigh = c;
        } else if( Character.isLowSurrogate( c ) ) {
            buf[count++] = '?'; // a lone low surrogate
        } else {
            // U+20AC becomes E2 82 AC.
            buf[count++] = (byte)(0xE0 | (c >> 12));
            buf[count++] = (byte)(0x80 | ((c >> 6) & 0x3F));
            buf[count++] = (byte)(0x80 | (c & 0x3F));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Buffered bytes reach the stream before it is closed.
        flush();
        out.close();
    }

    /**
     * Writes the encoded bytes to the stream.
     *
     * @throws IOException if writing fails
     */
    private void flushBuffer() throws IOException {
        if( count > 0 ) {
            out.write( buf, 0, count );
            count = 0;
        }
    }
}
