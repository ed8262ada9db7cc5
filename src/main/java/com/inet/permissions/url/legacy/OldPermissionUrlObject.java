package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The permissions of a directory as stored in the old XML format.
 */
@InternalApi
public class OldPermissionUrlObject
{

    /**
     * Keeps the document order. A repeated name keeps its first position but takes the last type.
     */
    private final Map<String, Integer> permissions = new LinkedHashMap<>();

    /**
     * Add the permission of a user or group.
     *
     * @param name the name of the user or group
     * @param type the permission type, a combination of the types of {@link com.inet.permissions.url.FilePermissions}
     */
    void addPermission( @Nonnull String name, int type )
    {
        permissions.put( name, type );
    }

    /**
     * Get the permissions.
     *
     * @return the permission types by the name of the user or group
     */
    @Nonnull
    public Map<String, Integer> getPermissions()
    {
        // This is the live map, not a copy, so changes reach this object.
        return permissions;
    }
}
