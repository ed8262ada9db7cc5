package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.UTF8StreamReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The source of JSON data for {@link Json}, read from a character reader or a UTF-8 encoded byte stream.
 */
@InternalApi
public class EncodedReader implements Closeable {

    /**
     * The characters of the data.
     */
    final Reader reader;

    /**
     * Reads the data from a byte stream.
     *
     * @param input the data
     */
    public EncodedReader( InputStream input ) {
        // Bytes are decoded as UTF-8; a leading byte order mark is skipped and malformed sequences
        // become U+FFFD.
        this.reader = new UTF8StreamReader( input );
    }

    /**
     * Reads the data from a character reader.
     *
     * @param reader the data
     */
    public EncodedReader( Reader reader ) {
        // The reader is used as given and closed by close().
        this.reader = reader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // This also closes the underlying stream or reader.
        reader.close();
    }
}
