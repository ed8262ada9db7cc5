package com.inet.cache;

import com.inet.annotations.InternalApi;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A store of values on the hard disk.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@InternalApi
public class HardDiskStoreMap<K, V>
{

    private final CacheStrategy strategy;

    /**
     * Create a store.
     *
     * @param strategy how the store keeps its entries
     */
    public HardDiskStoreMap( @Nonnull CacheStrategy strategy )
    {
        this.strategy = strategy;
    }

    /**
     * Get a value.
     *
     * @param key the key
     * @return the value or null
     * @throws IOException if an I/O error occurs
     */
    @Nullable
    public V get( @Nonnull K key ) throws IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Store a value.
     *
     * @param key the key
     * @param value the value
     * @throws IOException if an I/O error occurs
     */
    public void put( @Nonnull K key, V value ) throws IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Remove all values and release the disk space.
     *
     * @throws IOException if an I/O error occurs
     */
    public void close() throws IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
