/*
 * Keeps every TagIndex in step with the cached entries. For each add, remove or change, it walks
 * all tag indexes under the shared lock and indexes, unindexes or reindexes the entry's value for
 * that tag's name. After the lock is released, it notifies the registered SearchResultListeners
 * through an EventDispatcher, which the first addListener creates. A tag counts as present when
 * its key is in the entry map, so an explicit null value is indexed like any other value.
 */
package com.inet.search.index;

import com.inet.logging.LogManager;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.thread.EventDispatcher;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Listener for change of the {@link com.inet.search.SearchDataCache}. The {@link TagIndex} will be changed in dependency of the new/old
 * entry.
 */
class TagIndexUpdater<ID> implements SearchDataCacheChangeListener<ID>
{

    /**
     * Each index is fed the value stored in the entry map under its SearchTag's tag name.
     */
    private final Map<SearchTag, TagIndex<ID>> tagIndexes;

    /**
     * This lock is shared with the owner of the indexes. It is held only while indexes are
     * mutated, never while listeners are notified.
     */
    private final Lock lock;

    /**
     * Stays null until the first addListener. Volatile, so fireChanged, getListeners and
     * removeListener can read it without synchronizing.
     */
    private volatile EventDispatcher<SearchResultListener<ID>> listeners;

    /**
     * Create a new instance
     *
     * @param tagIndexes the indexes to be updated
     * @param lock the lock used to protect the indexes
     */
    TagIndexUpdater( Map<SearchTag, TagIndex<ID>> tagIndexes, Lock lock )
    {
        this.tagIndexes = tagIndexes;
        this.lock = lock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryAdded( ID id, Map<String, Object> newEntry )
    {
        lock.lock();
        try
        {
            for( Map.Entry<SearchTag, TagIndex<ID>> indexData : tagIndexes.entrySet() )
            {
                String tag = indexData.getKey().getTag();
                Object value = newEntry.get( tag );
                // Checking the value first skips the containsKey lookup in the common case. A key
                // mapped to null still reaches indexValue with a null value.
                if( value != null || newEntry.containsKey( tag ) )
                {
                    indexData.getValue().indexValue( id, value );
                }
            }
        }
        finally
        {
            lock.unlock();
        }

        // Listeners are notified after the lock is released, so their work never runs while the
        // indexes are locked.
        fireChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryRemoved( ID id, Map<String, Object> oldEntry )
    {
        lock.lock();
        try
        {
            for( Map.Entry<SearchTag, TagIndex<ID>> indexData : tagIndexes.entrySet() )
            {
                String tag = indexData.getKey().getTag();
                Object value = oldEntry.get( tag );
                if( value != null || oldEntry.containsKey( tag ) )
                {
                    indexData.getValue().unindexValue( id, value );
                }
            }
        }
        finally
        {
            lock.unlock();
        }

        fireChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryChanged( ID id, Map<String, Object> oldEntry, Map<String, Object> newEntry )
    {
        lock.lock();
        try
        {
            for( Map.Entry<SearchTag, TagIndex<ID>> indexData : tagIndexes.entrySet() )
            {
                String tag = indexData.getKey().getTag();
                TagIndex<ID> index = indexData.getValue();

                Object oldValue = oldEntry.get( tag );
                Object newValue = newEntry.get( tag );

                // Four cases. A tag present in both maps is reindexed. A tag only in the old map
                // is unindexed. A tag only in the new map is indexed: for example, old entry
                // without the tag and new value "x" gives indexValue(id, "x"). A tag in neither
                // map is left alone.
                if( oldValue != null || oldEntry.containsKey( tag ) )
                {
                    if( newValue != null || newEntry.containsKey( tag ) )
                    {
                        index.reindexValue( id, oldValue, newValue );
                    }
                    else
                    {
                        index.unindexValue( id, oldValue );
                    }
                }
                else
                {
                    if( newValue != null || newEntry.containsKey( tag ) )
                    {
                        index.indexValue( id, newValue );
                    }
                }
            }
        }
        finally
        {
            lock.unlock();
        }

        fireChanged();
    }

    private void fireChanged()
    {
        if( listeners != null )
        {
            listeners.dispatchEvent( listener ->
            {
                try
                {
                    // A failing listener's exception is logged here and not passed on to the
                    // dispatcher.
                    listener.notifyIfChanged();
                }
                catch( Exception e )
                {
                    LogManager.getApplicationLogger().error( e );
                }
            } );
        }
    }

    void addListener( SearchResultListener<ID> listener )
    {
        // Double-checked creation of the dispatcher; the field is volatile, so the unsynchronized
        // outer read sees a fully built dispatcher.
        if( listeners == null )
        {
            synchronized( this )
            {
                if( listeners == null )
                {
                    listeners = new EventDispatcher<>( false );
                }
            }
        }
        listeners.registerListener( listener );
        // Fires right after registration, so the new listener is asked at once to check the
        // current state through notifyIfChanged.
        fireChanged();
    }

    List<SearchResultListener<ID>> getListeners()
    {
        // Returns an empty list until a listener has been registered.
        return listeners == null ? Collections.emptyList() : listeners.getListeners();
    }

    void removeListener( SearchResultListener<ID> listener )
    {
        if( listeners == null )
        {
            // With no dispatcher yet, no listener can be registered, so there is nothing to
            // remove.
            return;
        }
        listeners.unregisterListener( listener );
    }
}
