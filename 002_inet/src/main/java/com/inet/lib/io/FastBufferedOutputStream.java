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
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Creates a buffered stream.
     *
     * @param out the underlying stream
     * @param size the buffer size
     */
    public FastBufferedOutputStream( OutputStream out, int size ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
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
