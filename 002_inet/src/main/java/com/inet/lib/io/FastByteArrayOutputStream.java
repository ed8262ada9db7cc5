package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.OutputStream;

/**
 * An unsynchronized {@link OutputStream} that collects the data in memory.
 */
@InternalApi
public class FastByteArrayOutputStream extends OutputStream {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns a copy of the data written so far.
     *
     * @return the data
     */
    public byte[] toByteArray() {
        throw new UnsupportedOperationException( "pending" );
    }
}
