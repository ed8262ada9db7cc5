package com.inet.usersandgroups.user.search;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;

import javax.annotation.Nonnull;

/**
 * The search tag "active" of the user accounts and groups; its values are given by {@link #valueAsString(boolean)}.
 */
@InternalApi
public class SearchTagActive extends SearchTag
{

    public static final String KEY = "active";

    /**
     * Create the tag.
     */
    public SearchTagActive()
    {
        super( KEY, TextSearchTokenizer.DEFAULT, 0, UsersAndGroups.getFieldDisplayName( KEY ), false );
    }

    /**
     * Returns the indexed value for the given active state.
     *
     * @param active the active state of an account
     * @return the value to search for
     */
    @Nonnull
    public static String valueAsString( boolean active )
    {
        // Boolean.toString gives "true" or "false"; indexing and searching must both use this
        // method so the stored and queried values match.
        return Boolean.toString( active );
    }
}
