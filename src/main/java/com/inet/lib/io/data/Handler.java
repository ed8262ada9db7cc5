package com.inet.lib.io.data;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The {@link URLStreamHandler} of the "data" protocol, which opens a {@link DataURLConnection}.
 */
@InternalApi
public class Handler extends URLStreamHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    protected URLConnection openConnection( URL u ) throws IOException {
        // Every open creates a new connection, so the URL's data is parsed again on each open.
        return new DataURLConnection( u );
    }
}
