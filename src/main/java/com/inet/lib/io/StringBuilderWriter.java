package com.inet.lib.io;

import com.inet.annotations.InternalApi;

import java.io.Writer;

/**
 * An unsynchronized {@link Writer} that collects the characters in a {@link StringBuilder}.
 */
@InternalApi
public class StringBuilderWriter extends Writer {

    /**
     * The text grows without limit and stays readable after close().
     */
    private final StringBuilder builder = new StringBuilder();

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] cbuf, int off, int len ) {
        builder.append( cbuf, off, len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( String str ) {
        // A whole string is appended directly, without going through a char array.
        builder.append( str );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int c ) {
        // The cast keeps the low 16 bits, as Writer.write(int) specifies.
        builder.append( (char)c );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() {
        // nothing is buffered
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // the text stays available
    }

    /**
     * Returns the characters written so far.
     *
     * @return the written text
     */
    @Override
    public String toString() {
        // May be called any time, also after close(), and returns all text written so far.
        return builder.toString();
    }
}
