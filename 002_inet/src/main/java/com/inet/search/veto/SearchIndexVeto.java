package com.inet.search.veto;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A veto on the use of a search index. It is handed to the owner of the index and is raised through its
 * {@link SearchIndexVetoPower}.
 */
@InternalApi
public class SearchIndexVeto
{
    @Nonnull
    private final String name;

    /**
     * Create a new veto.
     *
     * @param name the name of the search index, for display
     */
    public SearchIndexVeto( @Nonnull String name )
    {
        this.name = name;
    }
}
