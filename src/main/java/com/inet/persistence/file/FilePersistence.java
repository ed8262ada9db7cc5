/*
 * Exposes a single root folder as a persistence. Paths resolve to FileEntry objects below the
 * root, event logs are CSV files under its eventlog folder and search indexes live under its index
 * folder, while locking is passed through to ThreadUtils by key.
 */
package com.inet.persistence.file;

import com.inet.annotations.InternalApi;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.PersistenceListener;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.persistence.spi.PersistenceHelper;
import com.inet.search.index.FileSearchIndexPersistence;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Persistence} implementation, which is cascaded in the file system.
 */
@InternalApi
public class FilePersistence implements Persistence {

    /**
     * Base folder shared by every entry, event log and search index created here.
     */
    private final File root;

    FilePersistence( File root ) {
        this.root = root;
    }

    @Override
    public PersistenceEntry resolve( String path ) {
        // Resolving against / gives the path form that FileEntry checks and then strips of its
        // first character.
        return new FileEntry( root, PersistenceHelper.resolve( "/", path ) );
    }

    @Override
    public String getUID() {
        // Derived only from the root path string, so two instances over the same root string
        // report the same UID, the hex form of its String.hashCode.
        return Integer.toHexString( root.toString().hashCode() );
    }

    /**
     * @return the root folder of this file based persistence. This should not be usually used
     */
    public Path getPersistenceFolder() {
        return root.toPath();
    }

    @Override
    public EventLogPersistence getEventLogPersistence( String type ) {
        // Each type gets its own file, e.g. type audit maps to root/eventlog/audit.csv.
        return new FileEventLogPersistence( new File( getPersistenceFolder().resolve( "eventlog" ).toFile(), type + ".csv" ) );
    }

    @Override
    public <T> void registerListener( PersistenceListener<T> listener ) {

    }

    @Override
    public <T> void sendEvent( T event ) {

    }

    @Override
    public int getNodeCount() {
        return 1; // we have only one node in local mode
    }

    @Override
    public <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String uniqueName ) {
        // Each unique name gets its own subfolder under root/index.
        return new FileSearchIndexPersistence<>( new File( root, "index/" + uniqueName ) );
    }

    @Override
    @Nullable
    public ServerLock tryLock( @Nonnull String key ) {
        // Delegates to ThreadUtils with the same key; the result may be null.
        return ThreadUtils.tryLock( key );
    }

    @Override
    @Nullable
    public ServerLock tryReadLock( String key ) {
        return ThreadUtils.tryReadLock( key );
    }

    @Override
    @Nullable
    public ServerLock tryWriteLock( String key ) {
        return ThreadUtils.tryWriteLock( key );
    }
}
