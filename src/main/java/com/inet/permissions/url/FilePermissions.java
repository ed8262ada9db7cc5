package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * Class for managing Permissions on directories provided by {@link URL}
 *
 */
@InternalApi
public class FilePermissions
{

  /**
   * Permission type none. This is used if no permission is set.
   */
  public static final int TYPE_NONE = 0;

  /**
   * The execution Permission
   */
  public static final int TYPE_EXECUTE = 1;

  /**
   * The write Permission
   */
  public static final int TYPE_WRITE = 2;

  /**
   * The read Permission
   */
  public static final int TYPE_READ = 4;

  /**
   * The execution, write and read Permission
   */
  public static final int TYPE_ALL = 7;

  /**
   * Set to false if the core plugin is helpdesk
   */
  static boolean permissionsEnabled = true;

  /**
   * Store the given permissions on the {@link URL}
   *
   * @param url the target path
   * @param permission the permission to store
   * @throws IOException the fail reason if access to path is fail
   */
  public static void setPermission( URL url, PermissionUrlObject permission ) throws IOException
  {
    PermissionJsonUtils.writePermission( permission, url );
  }

  /**
   * Get the permission for the requested url
   *
   * @param url the base path
   * @return a permission or null if not set.
   */
  @Nullable
  public static PermissionUrlObject getPermission( URL url )
  {
    // Once the helpdesk core plugin is seen, the flag is cleared and never set back by this class.
    if( "helpdesk".equals( ServerPluginManager.getInstance().getCorePluginId() ) )
    {
      permissionsEnabled = false;
    }

    InputStream stream = null;

    // first check for json file

    try
    {
      // Resolved relative to url, so url must end with "/" to point inside the directory;
      // otherwise the last path segment is replaced.
      stream = new URL( url, ".inet.permissions" ).openStream();
    }
    catch( Exception e )
    {
      // could not open the file
    }

    // The JSON file takes precedence; the legacy XML is consulted only when it cannot be opened.
    if( stream != null )
    {
      PermissionUrlObject permission = getPermission( stream );
      try
      {
        stream.close();
      }
      catch( IOException e )
      {
      }
      return permission;
    }

    // second check for the old reportPermissions.xml file

    stream = null;

    try
    {
      stream = new URL( url, "reportPermissions.xml" ).openStream();
    }
    catch( Exception e )
    {
      // could not open the file
    }

    if( stream != null )
    {
      // read old XML format
      OldPermissionUrlObject oldPermission = readLegacyPermission( stream );
      try
      {
        stream.close();
      }
      catch( IOException e )
      {
      }
      // convert the old XML format to new JSON format and store the converted permissions
      return migrateLegacyPermission( oldPermission, url );
    }
    return null;
  }

  private static PermissionUrlObject migrateLegacyPermission( OldPermissionUrlObject oldPermissions, URL url )
  {
    PermissionUrlObject newUrlPermission = PermissionJsonUtils.convertOldPermission( oldPermissions );
    // create the new permission file
    boolean convertSuccessful = true;
    try
    {
      // If writing fails, the converted object is still returned and the XML stays, so conversion
      // is retried next time.
      PermissionJsonUtils.writePermission( newUrlPermission, new URL( url, ".inet.permissions" ), false );
    }
    catch( IOException ex )
    {
      if( LogManager.getApplicationLogger().isError() )
      {
        LogManager.getApplicationLogger().error( ex );
      }
      convertSuccessful = false;
    }
    // delete the old permission file to ensure it is not used anymore
    if( convertSuccessful )
    {
      try
      {
        // Works only for file URLs; other schemes throw from the File constructor, which is not
        // caught here.
        File oldPermissionFile = new File( new URL( url, "reportPermissions.xml" ).toURI() );
        oldPermissionFile.delete();
      }
      catch( MalformedURLException e )
      {
        if( LogManager.getApplicationLogger().isDebug() )
        {
          LogManager.getApplicationLogger().debug( e.getMessage() );
        }
      }
      catch( URISyntaxException e )
      {
        if( LogManager.getApplicationLogger().isDebug() )
        {
          LogManager.getApplicationLogger().debug( e.getMessage() );
        }
      }
    }

    return newUrlPermission;
  }

  /**
   * Parse the permission stored in the input stream
   *
   * @param inputStream the input stream to parse
   * @return a new PermissionUrlObject that contains the permission of the given stream, or null if the stream is null
   */
  @Nullable
  public static PermissionUrlObject getPermission( InputStream inputStream )
  {
    if( inputStream == null )
    {
      return null;
    }
    return PermissionJsonUtils.read( inputStream );
  }

  private static OldPermissionUrlObject readLegacyPermission( InputStream inputStream )
  {
    return OldPermissionXMLUtils.readPermission( inputStream );
  }

  /**
   * Each set flag gives a word padded with spaces, for example 6 gives " Write  Read ", and 0
   * gives " None ".
   */
  public static String getStringRepresentation( int type )
  {
    StringBuilder buffer = new StringBuilder();
    if( (type & TYPE_WRITE) == TYPE_WRITE )
    {
      buffer.append( " Write " );
    }
    if( (type & TYPE_READ) == TYPE_READ )
    {
      buffer.append( " Read " );
    }
    if( (type & TYPE_EXECUTE) == TYPE_EXECUTE )
    {
      buffer.append( " Execute " );
    }
    if( buffer.length() == 0 )
    {
      buffer.append( " None " );
    }
    return buffer.toString();
  }
}
