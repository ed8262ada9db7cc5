package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An unsynchronized buffered {@link OutputStream}.
 */
@InternalApi
public class FastBufferedOutputStream extends OutputStream {

    /**
     * The underlying stream.
     */
    protected OutputStream out;

    /**
     * The buffer of the data that is not yet written to {@link #out}.
     */
    protected byte[] buf;

    /**
     * The number of valid bytes in {@link #buf}.
     */
    protected int count;

    /**
     * Creates a buffered stream with the default buffer size.
     *
     * @param out the underlying stream
     */
    public FastBufferedOutputStream( OutputStream out ) {
        this( out, 8192 );
    }

    /**
     * Creates a buffered stream.
     *
     * @param out the underlying stream
     * @param size the buffer size
     */
    public FastBufferedOutputStream( OutputStream out, int size ) {
        this.out = out;
        this.buf = new byte[size];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) throws IOException {
        // The buffer is flushed only when a further byte does not fit, so a full buffer waits for
        // the next write or flush.
        if( count >= buf.length ) {
            flushBuffer();
        }
        buf[count++] = (byte)b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        if( len >= buf.length ) {
            // a large block goes directly to the underlying stream
            flushBuffer();
            // The buffered bytes went out first, so the underlying stream gets the data in write
            // order.
            out.write( b, off, len );
            return;
        }
        // With size 8192, count 8000 and len 500, the 8000 bytes are flushed first; after that len
        // < buf.length always fits.
        if( len > buf.length - count ) {
            flushBuffer();
        }
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        flushBuffer();
        // Buffered bytes go out before the underlying stream is flushed.
        out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        flush();
        out.close();
    }

    /**
     * Writes the buffered data to the underlying stream; the underlying stream receives only array writes.
     *
     * @throws IOException if writing fails
     */
    private void flushBuffer() throws IOException {
        // An empty buffer causes no call on the underlying stream.
        if( count > 0 ) {
            out.write( buf, 0, count );
            count = 0;
        }
    }
}
