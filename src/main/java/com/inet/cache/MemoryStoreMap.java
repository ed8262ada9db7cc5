package com.inet.cache;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A map in memory whose entries time out. Without a timeout the entries are kept until they are removed. A
 * background thread removes the timed out entries once a second and calls the listeners for them.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@InternalApi
public class MemoryStoreMap<K, V> extends AbstractMap<K, V>
{

    /**
     * One daemon thread serves all maps and does not keep the JVM alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor( r -> {
        Thread thread = new Thread( r, "MemoryStoreMap timeout" );
        thread.setDaemon( true );
        return thread;
    } );

    /**
     * ConcurrentHashMap rejects null keys. Null values still work, because each value is wrapped.
     */
    private final ConcurrentHashMap<K, Value<V>> map = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so listeners can be added while the timer thread iterates over them.
     */
    private final List<CacheTimeoutListener<K, V>> listeners = new CopyOnWriteArrayList<>();

    /**
     * volatile because the timer thread reads it.
     */
    private volatile long timeoutMillis;

    private volatile boolean refreshOnAccess;

    /**
     * Guarded by this. It is created at most once and never cancelled by setTimeout.
     */
    private ScheduledFuture<?> check;

    /**
     * A value with the time from which its timeout runs.
     */
    private static class Value<V>
    {

        private final V value;

        /**
         * The timeout runs from the creation of the wrapper, so each put starts it again.
         */
        private volatile long time = System.currentTimeMillis();

        private Value( V value )
        {
            this.value = value;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V get( Object key )
    {
        Value<V> value = map.get( key );
        if( value == null ) {
            return null;
        }
        if( refreshOnAccess ) {
            // Only get refreshes the time; containsKey and iteration do not.
            value.time = System.currentTimeMillis();
        }
        return value.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKey( Object key )
    {
        return map.containsKey( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V put( K key, V value )
    {
        Value<V> old = map.put( key, new Value<>( value ) );
        return old == null ? null : old.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove( Object key )
    {
        Value<V> old = map.remove( key );
        return old == null ? null : old.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>() {

            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                // The iterator of ConcurrentHashMap never throws ConcurrentModificationException.
                // The returned entries are immutable snapshots, so setValue is unsupported.
                Iterator<Map.Entry<K, Value<V>>> entries = map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {

                    @Override
                    public boolean hasNext()
                    {
                        return entries.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next()
                    {
                        Map.Entry<K, Value<V>> entry = entries.next();
                        return new SimpleImmutableEntry<>( entry.getKey(), entry.getValue().value );
                    }

                    @Override
                    public void remove()
                    {
                        entries.remove();
                    }
                };
            }

            @Override
            public int size()
            {
                return map.size();
            }
        };
    }

    /**
     * Set the timeout of the entries.
     *
     * @param seconds the timeout in seconds
     * @param refreshOnAccess true if an access to an entry starts its timeout again
     */
    public void setTimeout( int seconds, boolean refreshOnAccess )
    {
        // Multiplying by 1000L avoids int overflow. For example, 3,000,000 s gives 3,000,000,000
        // ms, beyond the int range.
        this.timeoutMillis = seconds * 1000L;
        this.refreshOnAccess = refreshOnAccess;
        synchronized( this ) {
            // A zero or negative timeout starts no task. Once started, the task stays, and later
            // calls only change the timeout it reads.
            if( check == null && seconds > 0 ) {
                // the task holds the map weakly, so a map that is no longer used ends its task
                WeakReference<MemoryStoreMap<K, V>> ref = new WeakReference<>( this );
                // The lambda has to cancel its own future, which exists only after scheduling. The
                // first run is one second later, after the assignment.
                ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
                task[0] = check = TIMER.scheduleWithFixedDelay( () -> {
                    MemoryStoreMap<K, V> storeMap = ref.get();
                    if( storeMap == null ) {
                        // false does not interrupt, because the caller is this very run.
                        task[0].cancel( false );
                    } else {
                        storeMap.removeTimedOut();
                    }
                }, 1, 1, TimeUnit.SECONDS );
            }
        }
    }

    /**
     * Remove the entries whose timeout has passed and call the listeners for them.
     */
    private void removeTimedOut()
    {
        // Read once, so a concurrent setTimeout cannot mix two values within one pass.
        long timeout = timeoutMillis;
        if( timeout <= 0 ) {
            return;
        }
        long now = System.currentTimeMillis();
        for( Map.Entry<K, Value<V>> entry : map.entrySet() ) {
            Value<V> value = entry.getValue();
            // Removes only if the entry still holds the same wrapper, so a value put meanwhile is
            // neither removed nor reported. With a one-second check, an entry may outlive its
            // timeout by about a second.
            if( now - value.time >= timeout && map.remove( entry.getKey(), value ) ) {
                for( CacheTimeoutListener<K, V> listener : listeners ) {
                    try {
                        listener.timeout( entry.getKey(), value.value );
                    } catch( Throwable th ) {
                        LogManager.getConfigLogger().error( th );
                    }
                }
            }
        }
    }

    /**
     * Add a listener that is called for each entry that times out.
     *
     * @param listener the listener
     */
    public void addTimeoutListener( @Nonnull CacheTimeoutListener<K, V> listener )
    {
        listeners.add( listener );
    }
}
