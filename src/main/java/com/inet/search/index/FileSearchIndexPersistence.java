/*
 * Stores a search index in one local directory: attributes as JSON in index.data, per-tag data in
 * FileTagIndex instances sharing that directory, and an empty .needReindex file as a marker.
 * Several methods check for a null directory and then do nothing or return null or false. A
 * rebuild runs through copy(), which flags the current directory and clears a sibling directory,
 * then replaceWith(), which flushes pending tag writes, deletes the current directory and moves
 * the copy into its place.
 */
package com.inet.search.index;

import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * {@link SearchIndexPersistence} implementation with files on local file system.
 *
 * @param <ID> the type of the ID field
 */
public class FileSearchIndexPersistence<ID> implements SearchIndexPersistence<ID>
{

    private static final String FILENAME     = "index.data";

    private static final String NEED_REINDEX = ".needReindex";

    private IndexSearchEngine<ID> searchEngine;

    private File directory;

    /**
     * Create a new persistence implementation that store the data in the given directory.
     */
    public FileSearchIndexPersistence( File indexDir )
    {
        directory = indexDir;
    }

    @Override
    public void setEngine( IndexSearchEngine<ID> engine )
    {
        this.searchEngine = engine;
    }

    @Override
    public TagIndex<ID> createTag( SearchTag searchTag ) throws IOException
    {
        // setEngine must be called first, or the tag index gets a null engine.
        return new FileTagIndex<>( searchEngine, directory, searchTag );
    }

    @Override
    public boolean needReindex()
    {
        return directory != null && new File( directory, NEED_REINDEX ).exists();
    }

    @Override
    public void markForReindex() throws IOException
    {
        if( directory != null )
        {
            new File( directory, NEED_REINDEX ).createNewFile();
        }
    }

    @Override
    public Map<String, String> loadIndexAttributes()
    {
        if( directory == null )
        {
            return null;
        }
        File indexFile = new File( directory, FILENAME );
        try( InputStream in = new FastBufferedInputStream( new FileInputStream( indexFile ) ) )
        {
            @SuppressWarnings("unchecked")
            HashMap<String, String> data = new Json().fromJson( in, HashMap.class );
            return data;
        }
        catch( Throwable ex )
        {
            // A missing or unreadable index.data yields an empty map rather than an error; only a
            // null directory gives null.
            return new HashMap<>();
        }
    }

    @Override
    public void saveIndexAttributes( @Nonnull Map<String, String> props ) throws IOException
    {
        // Creates the directory on first save so the file can be opened.
        directory.mkdirs();
        File indexFile = new File( directory, FILENAME );
        try( OutputStream out = new FastBufferedOutputStream( new FileOutputStream( indexFile ) ) )
        {
            new Json().toJson( props, out );
        }
    }

    @Override
    public String getName()
    {
        if( directory != null )
        {
            return directory.getName();
        }
        return null;
    }

    @Override
    public void saveOutstanding()
    {
        if( directory != null )
        {
            FileTagIndex.executePendingWrites();
        }
    }

    @Override
    public SearchIndexPersistence<ID> copy() throws IOException
    {
        File copy;
        if( directory != null )
        {
            // E.g. directory /data/idx gives /data/idx_copy; the marker goes into the current
            // directory, so delete() in replaceWith removes it along with the old data.
            copy = new File( directory + "_copy" );
            // mark the current index as needing a reindex
            new File( directory, NEED_REINDEX ).createNewFile();
            // Clears leftovers of an earlier copy so the new index starts empty.
            IOFunctions.deleteDir( copy );
        }
        else
        {
            copy = null;
        }
        return new FileSearchIndexPersistence<>( copy );
    }

    @Override
    public void replaceWith( SearchIndexPersistence<ID> copy, Map<SearchTag, TagIndex<ID>> searchTags ) throws IOException
    {
        if( directory != null )
        {
            // Only works with a copy created by copy(); any other implementation fails this cast.
            FileSearchIndexPersistence<ID> copyFile = (FileSearchIndexPersistence<ID>)copy;
            // Queued tag writes are flushed before the directory is deleted.
            FileTagIndex.executePendingWrites();

            // make sure the existing tag instances has the correct directory
            for( TagIndex<ID> value : searchTags.values() )
            {
                ((FileTagIndex<ID>)value).initDirectory( directory );
            }
            // remove the old index data
            delete();

            // The copy's directory takes the old path; ATOMIC_MOVE makes Files.move throw instead
            // of copying if a plain rename is not possible.
            Files.move( copyFile.directory.toPath(), directory.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE );
        }
    }

    /**
     * Delete all data
     */
    @Override
    public void delete()
    {
        IOFunctions.deleteDir( directory );
    }
}
