package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.UserField;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The changeable data of a user account, used to create and update accounts: the values of the user fields. A null
 * value removes the value of the field from the account.
 */
@InternalApi
public class MutableUserData
{

    /**
     * The map keeps the order in which fields were first put. Putting a field again replaces its
     * value but keeps its position.
     */
    private final Map<UserField<?>, Object> values = new LinkedHashMap<>();

    /**
     * Set the value of a field.
     *
     * @param <T> the type of the field's values
     * @param field the field
     * @param value the value, null to remove the value from the account
     * @return this
     */
    @Nonnull
    public <T> MutableUserData put( @Nonnull UserField<T> field, @Nullable T value )
    {
        // A null value is stored as an entry. get returns null either way, but only a put field
        // appears in getValues, and that is how a removal is requested.
        values.put( field, value );
        return this;
    }

    /**
     * Returns the value set for a field.
     *
     * @param <T> the type of the field's values
     * @param field the field
     * @return the value or null
     */
    @Nullable
    @SuppressWarnings( "unchecked" )
    public <T> T get( @Nonnull UserField<T> field )
    {
        return (T)values.get( field );
    }

    /**
     * Returns the values set, by their fields.
     *
     * @return the values
     */
    @Nonnull
    public Map<UserField<?>, Object> getValues()
    {
        // This is a read-only view of the live map, so later puts show through it.
        return Collections.unmodifiableMap( values );
    }
}
