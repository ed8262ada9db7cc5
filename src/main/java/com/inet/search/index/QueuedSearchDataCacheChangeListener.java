package com.inet.search.index;

import com.inet.search.SearchDataCacheChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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
     * The changes in the order they came in; the cache may report them from other threads.
     */
    private final List<Consumer<SearchDataCacheChangeListener<ID>>> changes = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryAdded( ID id, Map<String, Object> newEntry )
    {
        queue( listener -> listener.entryAdded( id, newEntry ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryChanged( ID id, Map<String, Object> oldEntry, Map<String, Object> newEntry )
    {
        queue( listener -> listener.entryChanged( id, oldEntry, newEntry ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryRemoved( ID id, Map<String, Object> oldEntry )
    {
        queue( listener -> listener.entryRemoved( id, oldEntry ) );
    }

    /**
     * Synchronized because the cache may report changes from several threads at once, and the
     * shared list is not thread-safe.
     */
    private synchronized void queue( Consumer<SearchDataCacheChangeListener<ID>> change )
    {
        changes.add( change );
    }

    /**
     * Pass all collected changes in their order to the given listener.
     *
     * @param listener the listener that receives the changes
     */
    void forwardTo( @Nonnull SearchDataCacheChangeListener<ID> listener )
    {
        List<Consumer<SearchDataCacheChangeListener<ID>>> collected;
        // The list is copied and cleared under the lock, but the changes are delivered outside it.
        // The listener therefore never runs while this monitor is held. Changes that arrive during
        // forwarding stay queued for a later call instead of being lost.
        synchronized( this )
        {
            collected = new ArrayList<>( changes );
            changes.clear();
        }
        // Replays the changes in the order they arrived, so an add followed by a remove of the
        // same id still ends with the removal.
        for( Consumer<SearchDataCacheChangeListener<ID>> change : collected )
        {
            change.accept( listener );
        }
    }
}
