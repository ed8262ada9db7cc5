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

    /**
     * Creates a writer.
     *
     * @param out the target stream
     */
    public UTF8StreamWriter( OutputStream out ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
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
