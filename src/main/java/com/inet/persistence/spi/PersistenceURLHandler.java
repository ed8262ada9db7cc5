package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of the "persistence" URL protocol, which opens the entries of the {@link com.inet.persistence.Persistence}.
 */
@InternalApi
public class PersistenceURLHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection( URL url ) throws IOException {
        // Each call returns a new connection that is not yet connected; the entry is only resolved
        // on connect.
        return new PersistenceUrlConnection( url );
    }
}
