package com.inet.search;

import com.inet.persistence.TestPersistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The objects of the tests: a map of ids to their values by tag name that tells its listeners of each change.
 *
 * @param <ID> the type of the ids
 */
public class MapDataCache<ID> implements SearchDataCache<ID> {

    /**
     * LinkedHashMap keeps insertion order for iteration; the map is not synchronized.
     */
    private final Map<ID, Map<String, Object>>          entries   = new LinkedHashMap<>();

    /**
     * A copy-on-write list lets listeners add or remove themselves while they are being notified.
     */
    private final List<SearchDataCacheChangeListener<ID>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Iterator<ID> iterator() {
        // Iterating over a copy keeps later put or remove calls from causing a
        // ConcurrentModificationException.
        return new ArrayList<>( entries.keySet() ).iterator();
    }

    @Override
    public Map<String, Object> getCacheEntry( ID id ) {
        return entries.get( id );
    }

    @Override
    public void addChangeListener( SearchDataCacheChangeListener<ID> listener ) {
        listeners.add( listener );
    }

    @Override
    public void removeChangeListener( SearchDataCacheChangeListener<ID> listener ) {
        listeners.remove( listener );
    }

    /**
     * Add or change an object.
     *
     * @param id the id
     * @param values the tag names and values, in pairs
     */
    public void put( ID id, Object... values ) {
        // Values come in pairs; an odd count throws ArrayIndexOutOfBoundsException, and a name
        // that is not a String throws ClassCastException.
        Map<String, Object> entry = new LinkedHashMap<>();
        for( int i = 0; i < values.length; i += 2 ) {
            entry.put( (String)values[i], values[i + 1] );
        }
        Map<String, Object> old = entries.put( id, entry );
        for( SearchDataCacheChangeListener<ID> listener : listeners ) {
            // put always stores a map, so old is null only for an id that is new.
            if( old == null ) {
                listener.entryAdded( id, entry );
            } else {
                listener.entryChanged( id, old, entry );
            }
        }
    }

    /**
     * Remove an object.
     *
     * @param id the id
     */
    public void remove( ID id ) {
        // Listeners are told even when the id was unknown; old is null then.
        Map<String, Object> old = entries.remove( id );
        for( SearchDataCacheChangeListener<ID> listener : listeners ) {
            listener.entryRemoved( id, old );
        }
    }

    /**
     * Let the persistence of the test run keep its files in a temporary folder. Called before the first index is
     * created: an index may create the persistence in the background.
     */
    public static void persistenceInTempFolder() {
        try {
            // The call is needed only for its effect; checked exceptions are wrapped so static
            // initializers can call this.
            TestPersistence.get();
        } catch( Exception ex ) {
            throw new IllegalStateException( ex );
        }
    }
}
