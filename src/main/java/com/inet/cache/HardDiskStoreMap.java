package com.inet.cache;

import com.inet.annotations.InternalApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A store of values on the hard disk, in a temporary file. The values are serialized.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
@InternalApi
public class HardDiskStoreMap<K, V>
{

    private final CacheStrategy strategy;

    /**
     * Maps each key to {offset, length} of its serialized bytes in the file.
     */
    private final Map<K, long[]> positions = new HashMap<>();

    private File tempFile;

    /**
     * Created on the first put. It is null again after close, and a later put creates a new
     * temporary file.
     */
    private RandomAccessFile file;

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
    @SuppressWarnings( "unchecked" )
    public synchronized V get( @Nonnull K key ) throws IOException
    {
        long[] position = positions.get( key );
        if( position == null ) {
            return null;
        }
        // The length comes from an int byte count, so the cast cannot lose bits.
        byte[] bytes = new byte[(int)position[1]];
        // seek and read must stay under the lock. Otherwise a concurrent put could move the file
        // pointer between them.
        file.seek( position[0] );
        file.readFully( bytes );
        try (ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes ) )) {
            return (V)in.readObject();
        } catch( ClassNotFoundException ex ) {
            // Wrapped so callers deal with a single exception type.
            throw new IOException( ex );
        }
    }

    /**
     * Store a value.
     *
     * @param key the key
     * @param value the value
     * @throws IOException if an I/O error occurs
     */
    public synchronized void put( @Nonnull K key, V value ) throws IOException
    {
        // Serializing first means a value that cannot be serialized fails before the file is
        // created or the positions change.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream( bytes )) {
            out.writeObject( value );
        }
        if( file == null ) {
            tempFile = File.createTempFile( "cache", ".tmp" );
            file = new RandomAccessFile( tempFile, "rw" );
        }
        // a changed value is appended, the space of the old value is not used again
        long offset = file.length();
        file.seek( offset );
        file.write( bytes.toByteArray() );
        // Example: a first value of 120 bytes gives {0, 120}, and the next value starts at offset
        // 120.
        positions.put( key, new long[] { offset, bytes.size() } );
    }

    /**
     * Remove all values and release the disk space.
     *
     * @throws IOException if an I/O error occurs
     */
    public synchronized void close() throws IOException
    {
        // After this, get returns null for every key.
        positions.clear();
        if( file != null ) {
            file.close();
            file = null;
            Files.deleteIfExists( tempFile.toPath() );
        }
    }
}
