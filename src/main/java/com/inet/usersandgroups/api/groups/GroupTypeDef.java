package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The definition of a type of user groups.
 */
@InternalApi
public class GroupTypeDef
{

    /**
     * The name identifies the type: a group stores only the name and maps it back to a registered
     * instance.
     */
    private final String name;

    /**
     * Create a group type.
     *
     * @param name the unique name of the type
     */
    public GroupTypeDef( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * Returns the unique name of this type.
     *
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }
}
