package com.inet.cache;

import com.inet.annotations.InternalApi;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A map in memory whose entries time out.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@InternalApi
public class MemoryStoreMap<K, V> extends AbstractMap<K, V>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Set the timeout of the entries.
     *
     * @param seconds the timeout in seconds
     * @param refreshOnAccess true if an access to an entry starts its timeout again
     */
    public void setTimeout( int seconds, boolean refreshOnAccess )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Add a listener that is called for each entry that times out.
     *
     * @param listener the listener
     */
    public void addTimeoutListener( @Nonnull CacheTimeoutListener<K, V> listener )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
