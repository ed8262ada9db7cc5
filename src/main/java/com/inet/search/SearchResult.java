package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The result of a search: the sorted entries and whether the result was cut off at the result limit.
 *
 * @param <ID> the type of the ids of the entries
 */
@InternalApi
public class SearchResult<ID>
{
    @Nonnull
    private final List<SearchResultEntry<ID>> entries;

    /**
     * Set once by the constructor and only read afterwards.
     */
    private final boolean                     limitReached;

    /**
     * Create a new instance.
     *
     * @param entries the sorted entries
     * @param limitReached true if there were more results than the limit of the search
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public SearchResult( @Nonnull List<? extends SearchResultEntry> entries, boolean limitReached )
    {
        // Unchecked cast: the list is kept by reference, not copied. Its entries must have ids of
        // type ID, or a ClassCastException appears later where an id is used.
        this.entries = (List<SearchResultEntry<ID>>)entries;
        this.limitReached = limitReached;
    }

    /**
     * Get the sorted entries.
     *
     * @return the entries
     */
    @Nonnull
    public List<SearchResultEntry<ID>> getEntries()
    {
        return entries;
    }

    /**
     * Check whether the result was cut off at the limit of the search.
     *
     * @return true if there were more results than the limit
     */
    public boolean isLimitReached()
    {
        return limitReached;
    }
}
