package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.InputStream;

/**
 * An unsynchronized buffered {@link InputStream}.
 */
@InternalApi
public class FastBufferedInputStream extends InputStream {

    /**
     * The bytes buf[pos..count) are the unread ones; 0 <= pos <= count <= buf.length.
     */
    private final InputStream in;

    private final byte[]      buf;

    private int               pos;

    private int               count;

    /**
     * Creates a buffered stream with the default buffer size.
     *
     * @param in the underlying stream
     */
    public FastBufferedInputStream( InputStream in ) {
        this( in, 8192 );
    }

    /**
     * Creates a buffered stream.
     *
     * @param in the underlying stream
     * @param size the buffer size
     */
    public FastBufferedInputStream( InputStream in, int size ) {
        this.in = in;
        this.buf = new byte[size];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if( pos >= count && !fill() ) {
            return -1;
        }
        // The mask returns bytes 0x80..0xFF as 128..255 instead of negative values, so -1 only
        // ever means end of stream.
        return buf[pos++] & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        if( len == 0 ) {
            return 0;
        }
        int available = count - pos;
        if( available <= 0 ) {
            // The bypass is taken only when the buffer is empty, so no buffered bytes are skipped.
            if( len >= buf.length ) {
                // a large read goes directly to the underlying stream
                return in.read( b, off, len );
            }
            if( !fill() ) {
                return -1;
            }
            // fill() reset pos to 0, so all count bytes are unread.
            available = count;
        }
        // At most the buffered bytes are returned without refilling, so a result smaller than len
        // is normal.
        int n = Math.min( available, len );
        System.arraycopy( buf, pos, b, off, n );
        pos += n;
        return n;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Fills the buffer from the underlying stream.
     *
     * @return false if the end of the stream is reached
     * @throws IOException if reading fails
     */
    private boolean fill() throws IOException {
        pos = 0;
        // Math.max turns the -1 of end of stream into 0, so count is never negative; a read of 0
        // bytes counts as the end too.
        count = Math.max( 0, in.read( buf, 0, buf.length ) );
        return count > 0;
    }
}
