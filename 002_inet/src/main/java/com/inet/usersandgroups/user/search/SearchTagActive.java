package com.inet.usersandgroups.user.search;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * The search tag "active" of the user accounts.
 */
@InternalApi
public class SearchTagActive
{

    /**
     * Returns the indexed value for the given active state.
     *
     * @param active the active state of an account
     * @return the value to search for
     */
    @Nonnull
    public static String valueAsString( boolean active )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
