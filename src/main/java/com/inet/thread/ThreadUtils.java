package com.inet.thread;

import com.inet.annotations.InternalApi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Locks and semaphores for threads of the server. The locks are held by a thread of this process; another thread
 * that tries to get a held lock gets none.
 */
@InternalApi
public class ThreadUtils
{

    /**
     * A plain HashMap; it and every users counter are only touched inside
     * synchronized(SEMAPHORES).
     */
    private static final Map<Object, Semaphore>     SEMAPHORES       = new HashMap<>();

    private static final Map<String, Lock>          LOCKS            = new ConcurrentHashMap<>();

    private static final Map<String, ReadWriteLock> READ_WRITE_LOCKS = new ConcurrentHashMap<>();

    /**
     * Get the semaphore of a key. The same key gives the same semaphore as long as it is open.
     *
     * @param key the key
     * @return the semaphore; close it after use
     */
    @Nonnull
    public static Semaphore getSemaphore( @Nonnull Object key )
    {
        synchronized( SEMAPHORES ) {
            Semaphore semaphore = SEMAPHORES.get( key );
            if( semaphore == null ) {
                semaphore = new Semaphore( key );
                SEMAPHORES.put( key, semaphore );
            }
            // Counts open handles: each getSemaphore needs exactly one close before the key is
            // removed.
            semaphore.users++;
            return semaphore;
        }
    }

    /**
     * Try to get a lock (not a read-write lock) for the given name.
     *
     * @param name a unique name for the lock
     * @return the lock or null if it is not available
     */
    @Nullable
    public static ServerLock tryLock( @Nonnull String name )
    {
        // computeIfAbsent gives all callers of a name the same lock. Names are never removed, and
        // LOCKS is separate from READ_WRITE_LOCKS, so tryLock and tryWriteLock of the same name do
        // not exclude each other.
        return lock( LOCKS.computeIfAbsent( name, n -> new ReentrantLock() ) );
    }

    /**
     * Try to get a read lock for the given name.
     *
     * @param name a unique name for the lock
     * @return the lock or null if it is not available
     */
    @Nullable
    public static ServerLock tryReadLock( @Nonnull String name )
    {
        // Read and write locks of a name come from one ReentrantReadWriteLock, so a write lock is
        // refused while another thread holds a read lock and the reverse.
        return lock( READ_WRITE_LOCKS.computeIfAbsent( name, n -> new ReentrantReadWriteLock() ).readLock() );
    }

    /**
     * Try to get a write lock for the given name.
     *
     * @param name a unique name for the lock
     * @return the lock or null if it is not available
     */
    @Nullable
    public static ServerLock tryWriteLock( @Nonnull String name )
    {
        return lock( READ_WRITE_LOCKS.computeIfAbsent( name, n -> new ReentrantReadWriteLock() ).writeLock() );
    }

    /**
     * Try to get a lock without waiting.
     *
     * @param lock the lock
     * @return the held lock, or null if another thread holds it
     */
    @Nullable
    private static ServerLock lock( @Nonnull Lock lock )
    {
        // Never waits. The locks are reentrant: the holding thread gets the lock again and must
        // close it once per success, from that same thread, since ReentrantLock.unlock throws
        // IllegalMonitorStateException for another thread.
        return lock.tryLock() ? lock::unlock : null;
    }

    /**
     * A semaphore of a key, also used as monitor. Close it after use.
     */
    public static class Semaphore implements AutoCloseable
    {

        private final Object key;

        private int          users;

        /**
         * Create the semaphore of a key.
         *
         * @param key the key
         */
        private Semaphore( @Nonnull Object key )
        {
            this.key = key;
        }

        /**
         * Release this semaphore.
         */
        @Override
        public void close()
        {
            synchronized( SEMAPHORES ) {
                // At zero users the key is dropped, so the next getSemaphore for it returns a new
                // semaphore.
                if( --users == 0 ) {
                    SEMAPHORES.remove( key );
                }
            }
        }
    }
}
