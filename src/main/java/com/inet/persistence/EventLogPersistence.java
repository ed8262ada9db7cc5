package com.inet.persistence;

import com.inet.annotations.InternalApi;
import com.inet.logging.EventLog;

import java.io.InputStream;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Persists the entries of an event log, see {@link Persistence#getEventLogPersistence(String)}.
 */
@InternalApi
public interface EventLogPersistence {

    /**
     * Write an entry.
     *
     * @param e the entry
     */
    void write( @Nonnull EventLog.EventData e );

    /**
     * Get the stored entries.
     *
     * @param columnCount the number of columns of an entry
     * @return the entries, each as its columns
     */
    Iterator<String[]> getEvents( int columnCount );

    /**
     * Get the stored entries as raw content.
     *
     * @param columnCount the number of columns of an entry
     * @return the content
     */
    InputStream getContent( int columnCount );

    /**
     * Delete all stored entries.
     */
    void delete();

    /**
     * Release the resources. A later write opens them again.
     */
    void close();
}
