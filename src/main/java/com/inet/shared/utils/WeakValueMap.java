package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map that holds its values only weakly: an entry disappears when its value is no longer used
 * elsewhere.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@InternalApi
@SuppressWarnings( "unchecked" )
public class WeakValueMap<K, V> {

    /**
     * Only WeakEntry objects are put into this map, so the casts in getEntry and put hold as long
     * as no other code writes to it.
     */
    private final Map<K, ?> map;

    private final ReferenceQueue<V> queue = new ReferenceQueue<>();

    /**
     * Creates the map.
     *
     * @param map an empty map that stores the entries, e.g. a concurrent map for use by several threads
     */
    public WeakValueMap( @Nonnull Map<K, ?> map ) {
        this.map = map;
    }

    /**
     * Get the entry of a key. The key of the entry is the key that was put, which may differ from an equal
     * key given here.
     *
     * @param key the key
     * @return the entry or null if there is none or its value is gone
     */
    @Nullable
    public Map.Entry<K, V> getEntry( @Nonnull K key ) {
        WeakEntry<K, V> entry = (WeakEntry<K, V>)map.get( key );
        // The value is read once into a local, so it can not be collected between the null check
        // and building the returned entry.
        V value = entry == null ? null : entry.get();
        // the returned entry holds the value strongly, so it can not disappear while the caller uses it
        return value == null ? null : new AbstractMap.SimpleImmutableEntry<>( entry.key, value );
    }

    /**
     * Put a value for a key.
     *
     * @param key the key
     * @param value the value, held weakly
     */
    public void put( @Nonnull K key, @Nonnull V value ) {
        // remove the entries whose values are gone
        for( Reference<? extends V> ref; (ref = queue.poll()) != null; ) {
            // The two-argument remove deletes the key only while it still maps to this collected
            // entry, so a newer entry put for the same key stays.
            map.remove( ((WeakEntry<?, ?>)ref).key, ref );
        }
        ((Map<K, Object>)map).put( key, new WeakEntry<>( key, value, queue ) );
    }

    /**
     * The stored form of an entry: the key that was put and a weak reference to the value.
     *
     * @param <K> the type of the key
     * @param <V> the type of the value
     */
    private static class WeakEntry<K, V> extends WeakReference<V> {

        private final K key;

        /**
         * Creates the entry.
         *
         * @param key the key
         * @param value the value
         * @param queue receives the entry when the value is gone
         */
        WeakEntry( K key, V value, ReferenceQueue<V> queue ) {
            super( value, queue );
            // The key is held strongly so that put can still find and remove the map entry after
            // the value is gone.
            this.key = key;
        }
    }
}
