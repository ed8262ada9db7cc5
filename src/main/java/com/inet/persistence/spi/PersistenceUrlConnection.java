package com.inet.persistence.spi;

import com.inet.lib.util.EncodingFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * {@link URLConnection} implementation for {@link Persistence} entries.
 */
class PersistenceUrlConnection extends URLConnection
{

    private InputStream stream;

    /**
     * Create a new connection.
     * 
     * @param url persitence URL
     */
    protected PersistenceUrlConnection( URL url )
    {
        super( url );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connect() throws IOException
    {
        if( connected )
        {
            return;
        }
        String path = url.getPath();
        // The URL path is percent-decoded before being used as an entry name.
        path = EncodingFunctions.decodeUrlPath( path );
        PersistenceEntry entry = Persistence.getInstance().resolve( path );
        stream = entry.getInputStream();
        // getInputStream signals a missing or unreadable entry with null, which is mapped to the
        // standard not-found exception.
        if( stream == null )
        {
            throw new FileNotFoundException( path );
        }
        this.connected = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();
        return stream;
    }

    /**
     * Open a stream that writes the value of the entry; the entry need not exist yet.
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        String path = EncodingFunctions.decodeUrlPath( url.getPath() );
        return Persistence.getInstance().resolve( path ).getOutputStream();
    }
}
