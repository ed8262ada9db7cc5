package com.inet.cache;

import com.inet.annotations.InternalApi;

/**
 * Is called when an entry of a cache times out.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@InternalApi
public interface CacheTimeoutListener<K, V>
{

    /**
     * An entry has timed out.
     *
     * @param key the key of the entry
     * @param value the value of the entry
     */
    void timeout( K key, V value );
}
