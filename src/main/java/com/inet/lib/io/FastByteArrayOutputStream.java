package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized {@link OutputStream} that collects the data in memory.
 */
@InternalApi
public class FastByteArrayOutputStream extends OutputStream {

    /**
     * The buffer starts at 256 bytes and grows only through ensureCapacity.
     */
    private byte[] buf = new byte[256];

    private int    count;

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int b ) {
        ensureCapacity( count + 1 );
        buf[count++] = (byte)b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( byte[] b, int off, int len ) {
        ensureCapacity( count + len );
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * Returns a copy of the data written so far.
     *
     * @return the data
     */
    public byte[] toByteArray() {
        // The copy keeps later writes out of the returned array; with no writes it is empty.
        return Arrays.copyOf( buf, count );
    }

    /**
     * Grows the buffer if needed.
     *
     * @param size the needed size
     */
    private void ensureCapacity( int size ) {
        if( size > buf.length ) {
            // Doubling keeps growth amortized; count 200, len 1000 on 256 bytes grows to max(1200,
            // 512) = 1200.
            buf = Arrays.copyOf( buf, Math.max( size, buf.length * 2 ) );
        }
    }
}
