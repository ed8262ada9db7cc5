package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * Reads and writes the permissions of a directory in the JSON format.
 */
@InternalApi
public class PermissionJsonUtils
{

    /**
     * Read the permissions from the given stream.
     *
     * @param inputStream the stream with the JSON data
     * @return the permissions or null
     */
    @Nullable
    public static PermissionUrlObject read( InputStream inputStream )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Write the permissions to the given location.
     *
     * @param permission the permissions to write
     * @param url the target location
     * @throws IOException if writing fails
     */
    public static void writePermission( PermissionUrlObject permission, URL url ) throws IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Write the permissions to the given location.
     *
     * @param permission the permissions to write
     * @param url the target location
     * @param overwrite true, to replace an existing file
     * @throws IOException if writing fails
     */
    public static void writePermission( PermissionUrlObject permission, URL url, boolean overwrite ) throws IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Convert permissions of the old XML format to the JSON format.
     *
     * @param oldPermission the permissions of the old format
     * @return the converted permissions
     */
    public static PermissionUrlObject convertOldPermission( OldPermissionUrlObject oldPermission )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
