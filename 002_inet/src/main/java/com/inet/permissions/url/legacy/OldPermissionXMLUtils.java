package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;

import java.io.InputStream;

/**
 * Reads the permissions of a directory from the old XML format.
 */
@InternalApi
public class OldPermissionXMLUtils
{

    /**
     * Read the permissions from the given stream.
     *
     * @param inputStream the stream with the XML data
     * @return the permissions
     */
    public static OldPermissionUrlObject readPermission( InputStream inputStream )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
