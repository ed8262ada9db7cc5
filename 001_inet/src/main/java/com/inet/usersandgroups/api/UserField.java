package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A field of the user accounts that holds values of the given type.
 *
 * @param <T> the type of the values
 */
@InternalApi
public class UserField<T>
{

    private final String key;

    /**
     * Create a field.
     *
     * @param key the unique key of the field
     */
    public UserField( @Nonnull String key )
    {
        this.key = key;
    }

    /**
     * Returns the unique key of this field.
     *
     * @return the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }
}
