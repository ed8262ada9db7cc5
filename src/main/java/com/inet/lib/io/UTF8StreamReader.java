package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * An unsynchronized {@link Reader} that decodes a UTF-8 byte stream.
 */
@InternalApi
public class UTF8StreamReader extends Reader {

    private final InputStream in;

    private final byte[]      buf = new byte[8192];

    private int               pos;

    private int               count;

    /**
     * The low surrogate of a supplementary character whose high surrogate was already returned, or 0.
     */
    private char              pendingLow;

    /**
     * True once the first bytes were read and a leading byte order mark skipped.
     */
    private boolean           started;

    /**
     * Creates a reader.
     *
     * @param in the UTF-8 encoded stream
     */
    public UTF8StreamReader( InputStream in ) {
        this.in = in;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        int n = 0;
        while( n < len ) {
            // A pending low surrogate goes out first, so a pair split across two calls stays in
            // order.
            if( pendingLow != 0 ) {
                cbuf[off + n++] = pendingLow;
                pendingLow = 0;
                continue;
            }
            // only block for more bytes if nothing was read yet
            if( pos >= count && (n > 0 || !fill()) ) {
                break;
            }
            int b = buf[pos++] & 0xFF;
            if( b < 0x80 ) {
                cbuf[off + n++] = (char)b;
                continue;
            }
            // The lead byte gives the continuation count: 0xC0-0xDF one, 0xE0-0xEF two, 0xF0 and
            // above three; a stray 0x80-0xBF gives -1.
            int more = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : -1;
            // E2 82 AC decodes as 0x02, then 0x82, then 0x20AC.
            int c = more == 3 ? b & 0x07 : more == 2 ? b & 0x0F : b & 0x1F;
            for( int i = 0; i < more; i++ ) {
                // A sequence can cross the buffer end, so this fill may block even if chars were
                // already returned.
                if( pos >= count && !fill() ) {
                    more = -1;
                    break;
                }
                int next = buf[pos] & 0xFF;
                // A non-continuation byte is not consumed, so it starts the next character after
                // the U+FFFD.
                if( (next & 0xC0) != 0x80 ) {
                    more = -1;
                    break;
                }
                pos++;
                c = (c << 6) | (next & 0x3F);
            }
            if( more < 0 ) {
                cbuf[off + n++] = '\uFFFD'; // malformed input
            } else if( c >= 0x10000 ) {
                // U+1F600 becomes 0xD83D here and 0xDE00 on the next char.
                cbuf[off + n++] = Character.highSurrogate( c );
                pendingLow = Character.lowSurrogate( c );
            } else {
                cbuf[off + n++] = (char)c;
            }
        }
        // -1 only at end of stream with nothing decoded; len 0 returns 0.
        return n == 0 && len > 0 ? -1 : n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Fills the buffer from the stream. A UTF-8 byte order mark at the start of the stream is skipped.
     *
     * @return false if the end of the stream is reached
     * @throws IOException if reading fails
     */
    private boolean fill() throws IOException {
        pos = 0;
        count = Math.max( 0, in.read( buf, 0, buf.length ) );
        // The byte order mark is checked only on the first fill.
        if( !started ) {
            started = true;
            if( count >= 3 && buf[0] == (byte)0xEF && buf[1] == (byte)0xBB && buf[2] == (byte)0xBF ) {
                pos = 3;
                // If the first read held only the mark, read again; started is already true, so
                // that read is not checked.
                return count > pos || fill();
            }
        }
        return count > 0;
    }
}
