package com.inet.thread;

import com.inet.annotations.InternalApi;

/**
 * A lock that is held until it is closed.
 */
@InternalApi
public interface ServerLock extends AutoCloseable
{

    /**
     * Release the lock.
     */
    @Override
    void close();
}
