package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * The permissions set on a directory.
 */
@JsonData
@InternalApi
public class PermissionUrlObject
{

    /**
     * The permission types, a combination of {@link FilePermissions#TYPE_READ}, {@link FilePermissions#TYPE_WRITE} and
     * {@link FilePermissions#TYPE_EXECUTE}, by the name of the user or group.
     */
    private HashMap<String, Integer> permissions = new HashMap<>();

    /**
     * Set the permission of a user or group.
     *
     * @param name the name of the user or group
     * @param type the permission type, {@link FilePermissions#TYPE_NONE} removes the permission
     */
    public void setPermission( @Nonnull String name, int type )
    {
        // TYPE_NONE is never stored, so the map only holds names that have some permission, and an
        // absent name means TYPE_NONE.
        if( type == FilePermissions.TYPE_NONE )
        {
            permissions.remove( name );
        }
        else
        {
            permissions.put( name, type );
        }
    }

    /**
     * Get the permission of a user or group.
     *
     * @param name the name of the user or group
     * @return the permission type, {@link FilePermissions#TYPE_NONE} if none is set
     */
    public int getPermission( @Nonnull String name )
    {
        Integer type = permissions.get( name );
        // A name with no entry reads as TYPE_NONE.
        return type == null ? FilePermissions.TYPE_NONE : type.intValue();
    }
}
