package com.inet.persistence;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.lib.util.EncodingFunctions;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A sub folder or file of a persistence. Works similar to a file directory structure with path.
 */
@InternalApi
public abstract class PersistenceEntry {

    /**
     * The default separator to separate sub-Entrys
     */
    public static final char PERSISTENCE_ENTRY_SEPARATOR = '/';

    /**
     * Returns the printable value of {@link #getPath()}
     *
     * @return the printable value
     */
    @Override
    public String toString() {
        return getPath();
    }

    /**
     * Compares the PersistenceEntry on {@link #getPath()}. Two Entrys of the same class with the same path are equals.
     *
     * @return if the paths are the same.
     */
    @Override
    public boolean equals( Object o ) {
        if( o == null ) {
            return false;
        }

        // An exact class match is required, not instanceof, so subclasses with the same path are
        // not equal and equals stays symmetric.
        if( o.getClass() != this.getClass() ) {
            return false;
        }

        PersistenceEntry persEntry = (PersistenceEntry)o;

        return getPath().equals( persEntry.getPath() );
    }

    /**
     * build a hashcode from {@link #getPath()}
     *
     * @return the hashcode from {@link #getPath()}
     */
    @Override
    public int hashCode() {
        // Consistent with equals. Entries of different classes with the same path share a hash but
        // are not equal.
        return getPath().hashCode();
    }

    /// <editor-fold defaultstate="collapsed" desc="UNIX-File-like Access">
    /**
     * Returns the path by which the Entry was created.
     *
     * @return the path string, never null
     */
    @Nonnull
    public abstract String getPath();

    /**
     * Returns the name (last segment of the path) of the PersistenceEntry denoted by this path.
     *
     * @return The name of the PersistenceEntry denoted by this path, never null
     */
    @Nonnull
    public String getName() {
        return PersistenceHelper.getName( getPath() );
    }

    /**
     * Resolves the given path to the name of a sub PersistenceEntry.
     *
     * @param relativePath the relative path to get a sub PersistenceEntry
     * @return A PersistenceEntry representing the resolved sub PersistenceEntry
     * @throws NullPointerException     If the path is null
     * @throws IllegalArgumentException if the path contains invalid symbols or invalid separator
     */
    @Nonnull
    public abstract PersistenceEntry resolve( @Nonnull String relativePath ) throws NullPointerException, IllegalArgumentException;

    /**
     * Returns the parent PersistenceEntry, or null if there is no parent Entry.
     *
     * @return the parent of the PersistenceEntry
     */
    @Nullable
    public abstract PersistenceEntry getParent();

    /**
     * Test if the PersistenceEntry represent by this path exists.
     *
     * @return true if the file exists
     */
    public abstract boolean exists();

    /**
     * Returns a List of the direct children of this PersistenceEntry.
     *
     * @return the list of PersistenceEntry inside, never null
     */
    @Nonnull
    public abstract List<PersistenceEntry> getChildren();

    /**
     * Search for entries matching the given path pattern. The pattern can contain wildcards like '*'.
     *
     * @param searchPath a URL-like path definition to search
     * @return all entries that match the given path
     */
    @Nonnull
    public Iterable<PersistenceEntry> search( @Nonnull String searchPath ) {
        // search and walk are defined in terms of each other. A subclass must override at least
        // one, or calling either recurses until the stack overflows.
        return () -> walk( searchPath ).iterator();
    }

    /**
     * Search for files and folder like search-(destination)-path. See {@link #search(String)}
     *
     * @param searchPath a URL-like path definition to search
     * @return a stream of all entries that matched
     * @see #search(String)
     */
    @Nonnull
    public Stream<PersistenceEntry> walk( @Nonnull String searchPath ) {
        return StreamSupport.stream( search( searchPath ).spliterator(), false );
    }

    /**
     * Get a stream of all entries matching "*"
     *
     * @return a stream of all matching entries
     * @see #walk(String)
     */
    public Stream<PersistenceEntry> walk() {
        // "*" matches all entries, as the method comment states.
        return walk( "*" );
    }

    /// </editor-fold>
    
    /// <editor-fold defaultstate="collapsed" desc="String helper">

    /**
     * Read the string of a file.
     *
     * @return the string for the file content
     */
    @Nullable
    public abstract String getString();

    /**
     * Write the string for a file.
     *
     * @param content the string
     * @throws NullPointerException if the content is null
     */
    public abstract void setString( String content ) throws NullPointerException;

    /// </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="byte[] helper">

    /**
     * Read the binary data of a file.
     *
     * @return the binary data of the file
     */
    @Nullable
    public abstract byte[] getBytes();

    /**
     * Write the binary data of a file.
     *
     * @param data the binary data
     * @throws NullPointerException if the data is null
     */
    public abstract void setBytes( byte[] data ) throws NullPointerException;

    /// </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="InputStream helper">

    /**
     * Open an InputStream for a file.
     *
     * @return the InputStream
     */
    @Nullable
    public abstract InputStream getInputStream();

    /**
     * Write the binary data of a file by a InputStream.
     *
     * @param inputStream the binary data
     * @throws NullPointerException if the inputStream is null
     */
    public abstract void setInputStream( InputStream inputStream ) throws NullPointerException;

    /// </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="OutputStream access">

    /**
     * Open an OutputStream for a file.
     *
     * @return the OutputStream
     */
    @Nonnull
    public abstract OutputStream getOutputStream();

    /// </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="attribute">

    /**
     * Size in bytes, usual the size of the inputStream, byte array or stored string data.
     *
     * @return the size in bytes
     */
    public abstract long size();

    /// </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="URL access">

    /**
     * Create a URL for the PersistenceEntry.
     *
     * @return the URL for the PersistenceEntry
     */
    public URL toURL() {
        try {
            // The path is URL-encoded and the host is empty. For example, the path "a b/c" gives
            // "persistence:a%20b/c". The registered handler resolves such URLs.
            return new URL( "persistence", "", EncodingFunctions.encodeUrlPath( getPath() ) );
        } catch( MalformedURLException ex ) {
            // MalformedURLException is rethrown unchecked. The null return is never reached.
            ErrorCode.throwAny( ex );
            return null;
        }
    }

    /// </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="delete">

    /**
     * Delete this PersistenceEntry with all sub Entrys.
     */
    public abstract void deleteTree();

    /**
     * Delete this PersistenceEntry without any sub Entrys. Use {@link #deleteTree()} to delete this and all sub Entrys.
     */
    public abstract void deleteValue();

    /// </editor-fold>

    /**
     * Return the last modify time.
     * 
     * @return time stamp like {@link System#currentTimeMillis()}
     */
    public abstract long lastModified();

}
