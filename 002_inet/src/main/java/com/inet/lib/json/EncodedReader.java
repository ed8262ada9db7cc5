package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The source of JSON data for {@link Json}, read from a character reader or a byte stream.
 */
@InternalApi
public class EncodedReader implements Closeable {

    /**
     * Reads the data from a byte stream.
     *
     * @param input the data
     */
    public EncodedReader( InputStream input ) {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Reads the data from a character reader.
     *
     * @param reader the data
     */
    public EncodedReader( Reader reader ) {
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
