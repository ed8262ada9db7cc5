package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.Writer;

/**
 * An unsynchronized {@link Writer} that collects the characters in a {@link StringBuilder}.
 */
@InternalApi
public class StringBuilderWriter extends Writer {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the characters written so far.
     *
     * @return the written text
     */
    @Override
    public String toString() {
        throw new UnsupportedOperationException( "pending" );
    }
}
