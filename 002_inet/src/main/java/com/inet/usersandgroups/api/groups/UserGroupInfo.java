package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The data of a user group: its type, its members, its permissions and whether it is active.
 */
@InternalApi
public class UserGroupInfo
{

    /**
     * Returns the type of this group.
     *
     * @return the group type
     */
    public GroupTypeDef getType()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns whether this group is active.
     *
     * @return true, if active
     */
    public boolean isActive()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the IDs of the user accounts in this group.
     *
     * @return the member IDs
     */
    @Nonnull
    public Set<GUID> getMemberIDs()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the permissions granted to the members of this group.
     *
     * @return the permissions
     */
    @Nonnull
    public Set<Permission> getPermissions()
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
