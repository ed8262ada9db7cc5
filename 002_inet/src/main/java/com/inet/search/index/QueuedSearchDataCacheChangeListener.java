package com.inet.search.index;

import com.inet.search.SearchDataCacheChangeListener;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Collects the changes of a {@link com.inet.search.SearchDataCache} while the index is built, and passes them on to
 * the real listener afterwards.
 *
 * @param <ID> the type of the ids of the entries
 */
class QueuedSearchDataCacheChangeListener<ID> implements SearchDataCacheChangeListener<ID>
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void entryAdded( ID id, Map<String, Object> newEntry )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryChanged( ID id, Map<String, Object> oldEntry, Map<String, Object> newEntry )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryRemoved( ID id, Map<String, Object> oldEntry )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Pass all collected changes in their order to the given listener.
     *
     * @param listener the listener that receives the changes
     */
    void forwardTo( @Nonnull SearchDataCacheChangeListener<ID> listener )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
