package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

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
public class WeakValueMap<K, V> {

    private final Map<K, ?> map;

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
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Put a value for a key.
     *
     * @param key the key
     * @param value the value, held weakly
     */
    public void put( @Nonnull K key, @Nonnull V value ) {
        throw new UnsupportedOperationException( "pending" );
    }
}
