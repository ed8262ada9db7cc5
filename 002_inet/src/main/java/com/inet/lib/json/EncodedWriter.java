package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The target of JSON data for {@link Json}, written to a character writer or a byte stream.
 */
@InternalApi
public class EncodedWriter implements Closeable {

    /**
     * Writes the data to a byte stream.
     *
     * @param out the target
     */
    public EncodedWriter( OutputStream out ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Writes the data to a character writer.
     *
     * @param writer the target
     */
    public EncodedWriter( Writer writer ) {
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
