package com.inet.search.command;

import com.inet.annotations.InternalApi;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Identifies the searches of one task, for example one search box. A newer search with the same key cancels the older
 * one; the timestamp tells which is newer.
 */
@InternalApi
public class SearchID
{
    /**
     * The only field used by equals and hashCode.
     */
    @Nonnull
    private final String key;

    private final long   timestamp;

    /**
     * Create a new instance.
     *
     * @param key the key of the task
     * @param timestamp the time the search was started
     */
    public SearchID( @Nonnull String key, long timestamp )
    {
        this.key = key;
        this.timestamp = timestamp;
    }

    /**
     * Get the time the search was started.
     *
     * @return the timestamp
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Two ids are equal if their keys are equal; the timestamp is not compared.
     *
     * @param obj the other object
     * @return true if equal
     */
    @Override
    public boolean equals( Object obj )
    {
        // Because the timestamp is ignored, a newer id finds the map or set entry of an older
        // search with the same key.
        return obj instanceof SearchID && key.equals( ((SearchID)obj).key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes the key alone, matching equals.
        return Objects.hashCode( key );
    }
}
