/*
 * Maps persistence entries onto a directory tree below a root folder. An entry without children is
 * a plain file that holds its value. Once a child is written below it, ensureParentDirs turns it
 * into a directory and moves its value into a child file named by DATA. Every read, write and size
 * call goes through dataFile() or the same file-or-directory test, so callers see both shapes
 * alike. Names are normalized by PersistenceHelper.checkName, which rejects the '!' in DATA, so
 * getChildren and search drop value files when the FileEntry constructor throws. Deletes remove
 * directories that become empty, walking up through parentEntry.
 */
package com.inet.persistence.file;

import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A {@link PersistenceEntry} that allows to a file as storage.
 *
 */
class FileEntry extends PersistenceEntry {

    /**
     * Base directory of the storage; it is passed unchanged to every entry this one creates.
     */
    private final File root;

    /**
     * Location on disk of this entry, either a plain file with the value or a directory with
     * children.
     */
    private final File file;

    /**
     * Normalized name that always starts with '/', as returned by checkName; dropping that first
     * character makes it relative to root.
     */
    private final String path;

    /**
     * Name of the file that keeps the value of an entry that has become a directory.
     */
    private static final String DATA = "!data";

    /**
     * Create a new entry in fileroot for the name
     * 
     * @param root the rot of the filesystem
     * @param name the entry name relative to the storage root
     */
    FileEntry( File root, String name )
    {
        Objects.requireNonNull( root );
        this.root = root;
        // checkName turns backslashes into '/', adds a leading '/' and drops a trailing one, so
        // "a/b/" becomes "/a/b". It throws IllegalArgumentException for characters such as '*',
        // ':' or '!' and for "..".
        this.path = PersistenceHelper.checkName( name );
        this.file = new File( root, path.substring( 1 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return path;
    }

    /**
     * Resolve a name relative to this entry.
     * 
     * @param name the relative or absolute name
     * @return the resolved entry
     */
    public FileEntry resolveChild( String name )
    {
        // A relative name is appended to this path and "/../" segments are folded before the
        // result is checked again, so from "/a/b" the name "../c" becomes "/a/c". A name starting
        // with '/' replaces the path.
        name = PersistenceHelper.resolve( path, name );
        return new FileEntry( root, name );
    }

    /**
     * Get the parent entry.
     * 
     * @return the parent entry or null for the root
     */
    public FileEntry parentEntry()
    {
        // The parent is cut at the last '/' before the final character: "/a/b" gives "/a", "/a"
        // gives "/", and "/" gives null.
        String parent = PersistenceHelper.getParentPath( path );
        if( parent == null )
        {
            return null;
        }
        return new FileEntry( root, parent );
    }

    /**
     * Check if the entry exists
     * 
     * @return true if the entry store a value
     */
    @Override
    public boolean exists()
    {
        // Also true for a directory, so an entry that only has children counts as existing even
        // without a DATA file.
        return file.exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PersistenceEntry> getChildren()
    {
        ArrayList<PersistenceEntry> entries = new ArrayList<>();
        File[] children = file.listFiles();
        if( children != null )
        {
            String parent = getPath();
            for( File child : children )
            {
                // Names that checkName rejects, such as the DATA file with its '!', make the
                // constructor throw and are left out of the result.
                try
                {
                    String name = PersistenceHelper.resolve( parent, child.getName() );
                    entries.add( new FileEntry( root, name ) );
                }
                catch( Exception ignored )
                {
                }
            }
        }
        return entries;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterable<PersistenceEntry> search( final String pattern )
    {
        // The pattern is placed under this entry's file path and turned into an anchored regex in
        // which '*' becomes ".*", which also spans separators. Under a file "/r/a" the pattern
        // "*.txt" matches "/r/a/x/y.txt" at any depth.
        final Pattern regexPattern = Pattern.compile( PersistenceHelper.searchPatternToRegex( new File( file, pattern ).toString() ) );
        // Number of leading characters cut from each matching absolute path to get the entry name.
        final int rootLength = root.toString().length();
        return new Iterable<PersistenceEntry>()
        {

            public Iterator<PersistenceEntry> iterator()
            {
                return new Iterator<PersistenceEntry>()
                {

                    private FileEntry next;

                    // Stack of per-directory queues for a depth-first walk. It is filled with the
                    // direct children when each iterator is created, so every call to iterator()
                    // lists the folder again.
                    private ArrayDeque<ArrayDeque<File>> pending = new ArrayDeque<ArrayDeque<File>>();
                    {
                        File[] list = file.listFiles();
                        if( list != null )
                        {
                            pending.add( new ArrayDeque<File>( Arrays.asList( list ) ) );
                        }
                    }

                    @Override
                    public boolean hasNext()
                    {
                        // The walk runs lazily here, and a found entry is kept in next so repeated
                        // hasNext calls do not skip entries.
                        if( next == null )
                        {
                            for( ;; )
                            {
                                ArrayDeque<File> last = pending.peekLast();
                                if( last == null )
                                {
                                    break;
                                }
                                File child = last.pollLast();
                                if( child == null )
                                {
                                    // This directory's queue is used up, so the walk goes back to
                                    // the queue of its parent.
                                    pending.removeLast();
                                }
                                else
                                {
                                    File[] children = child.listFiles();
                                    if( children != null )
                                    {
                                        // Children are pushed before the match test, so a
                                        // directory's contents are visited before its remaining
                                        // siblings, whether or not the directory itself matches.
                                        pending.add( new ArrayDeque<File>( Arrays.asList( children ) ) );
                                    }
                                    String absolutePath = child.getAbsolutePath();
                                    boolean matches = regexPattern.matcher( absolutePath ).matches();
                                    if( matches )
                                    {
                                        // Removing rootLength characters leaves a name relative to
                                        // root; the constructor then adds the leading '/' and
                                        // turns backslashes into '/'.
                                        String path = absolutePath.substring( rootLength );
                                        try
                                        {
                                            next = new FileEntry( root, path );
                                            break;
                                        }
                                        catch( Exception e )
                                        {
                                            // a name that can not be represented
                                        }
                                    }
                                }
                            }
                        }
                        return next != null;
                    }

                    @Override
                    public PersistenceEntry next()
                    {
                        if( !hasNext() )
                        {
                            throw new NoSuchElementException();
                        }
                        // Clearing next lets the following hasNext call go on with the walk.
                        FileEntry ret = next;
                        next = null;
                        return ret;
                    }

                };
            }
        };
    }

    /**
     * Get the file where the data is stored
     * 
     * @return a file
     */
    private File dataFile()
    {
        // A directory stores its value in DATA. Anything else, including a missing file, is used
        // as is, so writes through this path create a plain file.
        if( file.isDirectory() )
        {
            return new File( file, DATA );
        }
        else
        {
            return file;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString()
    {
        try
        {
            return IOFunctions.readString( dataFile(), StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
            // Any read failure, including a missing entry, is reported as null rather than thrown;
            // getBytes and getInputStream do the same.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBytes()
    {
        try
        {
            return IOFunctions.readBytes( dataFile() );
        }
        catch( IOException e )
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream()
    {
        try
        {
            return new FastBufferedInputStream( new FileInputStream( dataFile() ) );
        }
        catch( IOException e )
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setString( String value )
    {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBytes( byte[] value )
    {
        ensureParentDirs();
        // Writing to file first keeps a plain-file entry plain. When file is a directory the open
        // fails, and the catch falls back to DATA inside it.
        try (FileOutputStream fos = new FileOutputStream( file ))
        {
            fos.write( value );
        }
        catch( IOException e )
        {
            if( file.isDirectory() )
            {
                try (FileOutputStream fos = new FileOutputStream( new File( file, DATA ) ))
                {
                    fos.write( value );
                }
                catch( IOException e2 )
                {
                    // The first exception e, not e2, is what gets passed on.
                    ErrorCode.throwAny( e );
                }
            }
            else
            {
                ErrorCode.throwAny( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInputStream( InputStream value )
    {
        ensureParentDirs();
        try (FileOutputStream fos = new FileOutputStream( dataFile() ))
        {
            IOFunctions.copyData( value, fos );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream()
    {
        ensureParentDirs();
        try
        {
            return new FileOutputStream( dataFile() );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
            return null;
        }
    }

    /**
     * Update all parent dirs to allow sub children.
     */
    private void ensureParentDirs()
    {
        File parent = file.getParentFile();
        File dir = parent;
        // Walks up from the parent until an existing directory is found. A plain file met on the
        // way is an ancestor entry that had a value but no children yet.
        while( !dir.isDirectory() )
        {
            if( dir.isFile() )
            {
                // This local root is the directory holding the file, not the storage root field.
                File root = dir.getParentFile();
                File data = new File( root, DATA + "_" );
                // The file is first renamed to a temporary sibling, because a directory of the
                // same name cannot exist while it does. DATA there may hold the value of root.
                dir.renameTo( data );
                dir.mkdir();
                data.renameTo( new File( dir, DATA ) );
                break;
            }
            dir = dir.getParentFile();
        }
        // If the immediate parent was already a directory or was just converted, dir equals parent
        // and nothing more is made; otherwise mkdirs creates the missing levels. For example, with
        // root/a a plain file, writing "/a/b/c" converts root/a, moves its value to root/a/!data
        // and then creates root/a/b.
        if( dir != parent )
        {
            parent.mkdirs();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size()
    {
        if( file.isDirectory() )
        {
            // For a directory entry only the DATA file counts; File.length returns 0 when it is
            // missing.
            return new File( file, DATA ).length();
        }
        return file.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteTree()
    {
        // On success the ancestors that are now empty are removed too. A failed delete is only an
        // error if something is still there, so deleting a missing entry does nothing.
        if( IOFunctions.deleteDir( file ) )
        {
            deleteEmptyParents();
        }
        else if( file.exists() )
        {
            ErrorCode.throwAny( new IOException( "Persistence entry was not deleted: " + getPath() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteValue()
    {
        if( file.isDirectory() )
        {
            // Once DATA is gone, File.delete on the directory succeeds only if it has no children,
            // so an entry with children keeps them and only loses its value.
            new File( file, DATA ).delete();
        }
        if( file.delete() )
        {
            deleteEmptyParents();
        }
    }

    /**
     * Belongs the file to a directory delete empty parent dirs recursive.
     */
    private void deleteEmptyParents()
    {
        FileEntry current = this;
        FileEntry parent;
        while( (parent = current.parentEntry()) != null )
        {
            // File.delete removes only an empty directory, so the walk stops at the first ancestor
            // that still holds other entries or a value.
            if( parent.file.delete() )
            {
                current = parent;
                continue;
            }
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lastModified()
    {
        return file.lastModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceEntry getParent()
    {
        return parentEntry();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceEntry resolve( String name ) throws NullPointerException, IllegalArgumentException
    {
        return resolveChild( name );
    }

}
