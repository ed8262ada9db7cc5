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

    /**
     * Creates a reader.
     *
     * @param in the UTF-8 encoded stream
     */
    public UTF8StreamReader( InputStream in ) {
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
    public void close() throws IOException {
        throw new UnsupportedOperationException( "pending" );
    }
}
