package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.UTF8StreamWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The target of JSON data for {@link Json}, written to a character writer or as UTF-8 to a byte stream.
 */
@InternalApi
public class EncodedWriter implements Closeable {

    /**
     * The target of the characters.
     */
    final Writer writer;

    /**
     * Writes the data to a byte stream.
     *
     * @param out the target
     */
    public EncodedWriter( OutputStream out ) {
        // The UTF-8 writer buffers, so bytes reach out only on flush or close.
        this.writer = new UTF8StreamWriter( out );
    }

    /**
     * Writes the data to a character writer.
     *
     * @param writer the target
     */
    public EncodedWriter( Writer writer ) {
        // The writer is used as given and closed by close().
        this.writer = writer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // This flushes and closes the underlying stream or writer.
        writer.close();
    }
}
