package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.Map;

/**
 * Listener for the changes of the entries of a {@link SearchDataCache}. The entries map the tag names to the values.
 *
 * @param <ID> the type of the ids of the entries
 */
@InternalApi
public interface SearchDataCacheChangeListener<ID>
{
    /**
     * Called after an entry was added to the cache.
     *
     * @param id the id of the entry
     * @param newEntry the values of the new entry
     */
    void entryAdded( ID id, Map<String, Object> newEntry );

    /**
     * Called after an entry of the cache was changed.
     *
     * @param id the id of the entry
     * @param oldEntry the values before the change
     * @param newEntry the values after the change
     */
    void entryChanged( ID id, Map<String, Object> oldEntry, Map<String, Object> newEntry );

    /**
     * Called after an entry was removed from the cache.
     *
     * @param id the id of the entry
     * @param oldEntry the values of the removed entry
     */
    void entryRemoved( ID id, Map<String, Object> oldEntry );
}
