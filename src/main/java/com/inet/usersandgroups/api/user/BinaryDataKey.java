package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The key of binary data stored for a user account, for example a picture.
 */
@InternalApi
public class BinaryDataKey
{

    private final String name;

    /**
     * Create a key.
     *
     * @param name the unique name of the data, usable as a file name
     */
    public BinaryDataKey( @Nonnull String name )
    {
        this.name = name;
    }

    /**
     * Returns the name of the data.
     *
     * @return the name
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * Equality rests on the name alone, so keys created separately from the same name address the
     * same data.
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof BinaryDataKey && name.equals( ((BinaryDataKey)obj).name );
    }

    /**
     * This hashes the same name that equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
