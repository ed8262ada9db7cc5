package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data that an {@link com.inet.search.index.IndexSearchEngine} indexes. Every entry has an id and maps the tag
 * names to the values.
 *
 * @param <ID> the type of the ids of the entries
 */
@InternalApi
public interface SearchDataCache<ID>
{
    /**
     * Get an iterator over the ids of all entries.
     *
     * @return the iterator
     */
    @Nonnull
    Iterator<ID> iterator();

    /**
     * Get the values of an entry.
     *
     * @param id the id of the entry
     * @return the values by tag name, or null if there is no entry with this id
     */
    @Nullable
    Map<String, Object> getCacheEntry( ID id );

    /**
     * Add a listener that is informed about the changes of the entries.
     *
     * @param listener the listener
     */
    void addChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener );

    /**
     * Remove a listener that was added with {@link #addChangeListener(SearchDataCacheChangeListener)}.
     *
     * @param listener the listener
     */
    void removeChangeListener( @Nonnull SearchDataCacheChangeListener<ID> listener );
}
