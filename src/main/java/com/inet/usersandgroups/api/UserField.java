package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A field of the user accounts that holds values of the given type. The values are stored as JSON and indexed for
 * the search of the accounts under the key of the field.
 *
 * @param <T> the type of the values
 */
@InternalApi
public class UserField<T>
{

    /**
     * The name under which values are stored and indexed; it must differ between fields.
     */
    private final String   key;

    private final Class<T> valueType;

    private final boolean  includeInTextSearch;

    /**
     * Create a field with String values.
     *
     * @param key the unique key of the field
     */
    @SuppressWarnings( "unchecked" )
    public UserField( @Nonnull String key )
    {
        // Fields made this way hold String values and are left out of the free text search.
        this( key, (Class<T>)String.class, false );
    }

    /**
     * Create a field.
     *
     * @param key the unique key of the field
     * @param valueType the type of the values, for example String, Integer, Long or Boolean
     */
    public UserField( @Nonnull String key, @Nonnull Class<T> valueType )
    {
        this( key, valueType, false );
    }

    /**
     * Create a field.
     *
     * @param key the unique key of the field
     * @param valueType the type of the values, for example String, Integer, Long or Boolean
     * @param includeInTextSearch true, if a free text search of the accounts looks into this field
     */
    public UserField( @Nonnull String key, @Nonnull Class<T> valueType, boolean includeInTextSearch )
    {
        this.key = key;
        this.valueType = valueType;
        this.includeInTextSearch = includeInTextSearch;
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

    /**
     * Returns the type of the values of this field.
     *
     * @return the value type
     */
    @Nonnull
    public Class<T> getValueType()
    {
        return valueType;
    }

    /**
     * Returns whether a free text search of the accounts looks into this field.
     *
     * @return true, if included in the text search
     */
    public boolean isIncludeInTextSearch()
    {
        return includeInTextSearch;
    }
}
