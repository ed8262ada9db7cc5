package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * A user group that always exists. The {@link UserGroupManager} creates the registered ones that are missing.
 */
@InternalApi
public class PredefinedUserGroup
{

    /**
     * With a fixed ID the manager can tell on each start whether the group exists; an existing
     * group keeps its stored name and members.
     */
    private final GUID         id;

    private final GroupTypeDef type;

    /**
     * Used only when the group is created.
     */
    private final String       name;

    /**
     * Create the definition of a predefined group.
     *
     * @param id the fixed ID of the group
     * @param type the type of the group
     * @param name the name of the group
     */
    public PredefinedUserGroup( @Nonnull GUID id, @Nonnull GroupTypeDef type, @Nonnull String name )
    {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    /**
     * Returns the fixed ID of the group.
     *
     * @return the ID
     */
    @Nonnull
    public GUID getID()
    {
        return id;
    }

    /**
     * Returns the type of the group.
     *
     * @return the type
     */
    @Nonnull
    public GroupTypeDef getType()
    {
        return type;
    }

    /**
     * Returns the name of the group.
     *
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }
}
