package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.Reader;

/**
 * An unsynchronized {@link Reader} of a string.
 */
@InternalApi
public class FastStringReader extends Reader {

    /**
     * Creates a reader of a string.
     *
     * @param str the string to read
     */
    public FastStringReader( String str ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        throw new UnsupportedOperationException( "pending" );
    }
}
