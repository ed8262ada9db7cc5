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
     * Creates a buffered stream with the default buffer size.
     *
     * @param in the underlying stream
     */
    public FastBufferedInputStream( InputStream in ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Creates a buffered stream.
     *
     * @param in the underlying stream
     * @param size the buffer size
     */
    public FastBufferedInputStream( InputStream in, int size ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }
}
