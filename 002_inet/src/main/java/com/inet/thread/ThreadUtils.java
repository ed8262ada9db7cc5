package com.inet.thread;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Locks and semaphores for threads of the server.
 */
@InternalApi
public class ThreadUtils
{

    /**
     * Get the semaphore of a key. The same key gives the same semaphore as long as it is open.
     *
     * @param key the key
     * @return the semaphore; close it after use
     */
    @Nonnull
    public static Semaphore getSemaphore( @Nonnull Object key )
    {
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * A semaphore of a key, also used as monitor. Close it after use.
     */
    public static class Semaphore implements AutoCloseable
    {

        /**
         * Release this semaphore.
         */
        @Override
        public void close()
        {
            throw new UnsupportedOperationException( "pending" );
        }
    }
}
