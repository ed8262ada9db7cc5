package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The data of a user group: its type, its members, its permissions and whether it is active. An instance is a
 * snapshot: changes through the {@link UserGroupManager} give a new instance.
 */
@JsonData
@InternalApi
public class UserGroupInfo
{

    private GUID         id;

    /**
     * Only the name goes into the JSON; getType maps it back to a registered type on each call.
     */
    private String       type;

    private String       name;

    private boolean      active;

    private Set<GUID>    members     = new LinkedHashSet<>();

    /**
     * Permission keys; updatePermissions keeps each key at most once.
     */
    private List<String> permissions = new ArrayList<>();

    /**
     * Constructor for the JSON deserialization.
     */
    private UserGroupInfo()
    {
    }

    /**
     * Create a new active group without members.
     *
     * @param id the ID
     * @param type the group type
     * @param name the name
     */
    UserGroupInfo( @Nonnull GUID id, @Nonnull GroupTypeDef type, @Nonnull String name )
    {
        this.id = id;
        this.type = type.getName();
        this.name = name;
        this.active = true;
    }

    /**
     * Create a copy to change.
     *
     * @return the copy
     */
    @Nonnull
    UserGroupInfo copy()
    {
        UserGroupInfo copy = new UserGroupInfo();
        copy.id = id;
        copy.type = type;
        copy.name = name;
        copy.active = active;
        // The collections are copied, so changing the copy leaves the cached snapshot, and the old
        // values given to the index, unchanged.
        copy.members = new LinkedHashSet<>( members );
        copy.permissions = new ArrayList<>( permissions );
        return copy;
    }

    /**
     * Returns the ID of this group.
     *
     * @return the ID
     */
    @Nonnull
    public GUID getID()
    {
        return id;
    }

    /**
     * Returns the name of this group.
     *
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Returns the type of this group.
     *
     * @return the group type
     */
    public GroupTypeDef getType()
    {
        // An unregistered name gives a new GroupTypeDef on each call, identical to no registered
        // instance.
        return findType( type );
    }

    /**
     * Find the registered group type with the given name.
     *
     * @param typeName the name
     * @return the type, a new one if it is not registered
     */
    @Nonnull
    static GroupTypeDef findType( @Nonnull String typeName )
    {
        List<GroupTypeDef> types = ServerPluginManager.getInstance().get( GroupTypeDef.class );
        // Plugin types come first and the loop returns the first match, so a plugin type with a
        // built-in name hides the built-in one.
        types.addAll( UsersAndGroups.getGroupTypeDefinitionsForRegistration() );
        for( GroupTypeDef def : types )
        {
            if( def.getName().equals( typeName ) )
            {
                return def;
            }
        }
        // A new instance, so the identity check in createGroup rejects such a type.
        return new GroupTypeDef( typeName );
    }

    /**
     * Returns whether this group is active.
     *
     * @return true, if active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Returns the IDs of the user accounts in this group. The group "All users" contains every account.
     *
     * @return the member IDs
     */
    @Nonnull
    public Set<GUID> getMemberIDs()
    {
        // For "All users" the stored members are ignored and all account IDs are read from the
        // user manager on each call.
        if( UsersAndGroups.GROUP_ALLUSERS.equals( id ) )
        {
            Set<GUID> all = new LinkedHashSet<>();
            for( Iterator<GUID> it = UserManager.getInstance().getIteratorOverUserAccountIDs(); it.hasNext(); )
            {
                all.add( it.next() );
            }
            return all;
        }
        return new LinkedHashSet<>( members );
    }

    /**
     * Returns the IDs of the accounts added to this group, for the "All users" group none.
     *
     * @return the added members
     */
    @Nonnull
    Set<GUID> getAddedMembers()
    {
        // The stored set itself, not a copy; for "All users" it stays empty, since adding members
        // to that group is refused.
        return members;
    }

    /**
     * Add and remove members.
     *
     * @param toAdd the IDs of the accounts to add
     * @param toDelete the IDs of the accounts to remove
     */
    void updateMembers( @Nonnull Set<GUID> toAdd, @Nonnull Set<GUID> toDelete )
    {
        // Removing before adding: an ID in both sets ends as a member, e.g. toAdd {a} and toDelete
        // {a} leave a in the group.
        members.removeAll( toDelete );
        members.addAll( toAdd );
    }

    /**
     * Returns the permissions granted to the members of this group.
     *
     * @return the permissions
     */
    @Nonnull
    public Set<Permission> getPermissions()
    {
        Set<Permission> result = new LinkedHashSet<>();
        for( String key : permissions )
        {
            result.add( Permission.valueOfExistingOrCreate( key ) );
        }
        return result;
    }

    /**
     * Grant and revoke permissions.
     *
     * @param toAdd the permissions to grant
     * @param toDelete the permissions to revoke
     */
    void updatePermissions( @Nonnull Set<Permission> toAdd, @Nonnull Set<Permission> toDelete )
    {
        // Revoking before granting, so a permission in both sets ends up granted.
        for( Permission permission : toDelete )
        {
            permissions.remove( permission.getKey() );
        }
        for( Permission permission : toAdd )
        {
            // Keeps each key once; granting one already present changes nothing.
            if( !permissions.contains( permission.getKey() ) )
            {
                permissions.add( permission.getKey() );
            }
        }
    }
}
