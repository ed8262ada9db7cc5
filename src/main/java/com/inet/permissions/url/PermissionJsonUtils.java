package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileAlreadyExistsException;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads and writes the permissions of a directory in the JSON format.
 */
@InternalApi
public class PermissionJsonUtils
{

    /**
     * The name of the permission file in a directory.
     */
    private static final String PERMISSION_FILE = ".inet.permissions";

    /**
     * Read the permissions from the given stream.
     *
     * @param inputStream the stream with the JSON data
     * @return the permissions or null
     */
    @Nullable
    public static PermissionUrlObject read( InputStream inputStream )
    {
        try
        {
            return new Json().fromJson( inputStream, PermissionUrlObject.class );
        }
        catch( Exception ex )
        {
            // Any failure, including malformed JSON, is logged and becomes null, so callers must
            // treat null as no permissions read.
            LogManager.getApplicationLogger().error( ex );
            return null;
        }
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
        // the url is the directory, the permissions are its permission file
        writePermission( permission, new URL( url, PERMISSION_FILE ), true );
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
        // Without overwrite, an existing readable file stops the write before anything is opened.
        // With overwrite the check is skipped.
        if( !overwrite && exists( url ) )
        {
            throw new FileAlreadyExistsException( url.toString() );
        }
        OutputStream out;
        if( "file".equals( url.getProtocol() ) )
        {
            // FileOutputStream truncates an existing file.
            out = new FileOutputStream( IOFunctions.getFile( url ) );
        }
        else
        {
            // for example a persistence URL
            URLConnection connection = url.openConnection();
            // A URLConnection refuses getOutputStream unless output was enabled first.
            connection.setDoOutput( true );
            out = connection.getOutputStream();
        }
        // The stream is closed even when toJson throws.
        try( OutputStream stream = out )
        {
            new Json().toJson( permission, stream );
        }
    }

    /**
     * Check whether the location can be read.
     *
     * @param url the location
     * @return true if it exists
     */
    private static boolean exists( URL url )
    {
        try( InputStream stream = url.openStream() )
        {
            // Only opening is tried; nothing is read.
            return true;
        }
        catch( IOException ex )
        {
            // Any IOException counts as absent, so an unreadable file is treated like a missing
            // one.
            return false;
        }
    }

    /**
     * Convert permissions of the old XML format to the JSON format.
     *
     * @param oldPermission the permissions of the old format
     * @return the converted permissions
     */
    public static PermissionUrlObject convertOldPermission( OldPermissionUrlObject oldPermission )
    {
        PermissionUrlObject permission = new PermissionUrlObject();
        for( Map.Entry<String, Integer> entry : oldPermission.getPermissions().entrySet() )
        {
            // Entries go through setPermission, so old entries with TYPE_NONE are dropped rather
            // than stored.
            permission.setPermission( entry.getKey(), entry.getValue().intValue() );
        }
        return permission;
    }
}
