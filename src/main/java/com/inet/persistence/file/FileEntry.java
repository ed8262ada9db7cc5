/*
 * Maps each persistence path onto a file below a root folder. A path such as /a/b becomes
 * root/a/b, and a plain entry keeps its value in that file. An entry that also has children
 * becomes a directory, and its value lives in the inner !data file. Reads go through dataFile to
 * choose between these two places, while writes first call ensureParentDirectory, which turns an
 * ancestor that is still a regular file into a directory and moves its old value to !data. Deletes
 * remove the entry and then prune ancestor directories left empty; each entry holds only root,
 * path and the derived File, so every call sees the current disk state.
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
 * File based implementation for {@link PersistenceEntry}, which cascades all entries as file and directories in the file system.
 * There is an exception if a entry should have both, content and children, which is stored as a directory and {@link #DATA} saves the content
 */
class FileEntry extends PersistenceEntry {

    /**
     * Folder all entry files live below; it is handed unchanged to every child, parent and search
     * result entry.
     */
    private final File root;

    /**
     * Location of this entry on disk, derived once from root and path; it is a regular file or a
     * directory depending on whether the entry has children.
     */
    private final File file;

    private final String path;

    /**
     * Save the contents for directories at this file name in the directory
     */
    private static final String DATA = "!data";

    /**
     * @param root the root of the persistence. All files on the file system refers to files below this point.
     * @param path the name of this entry.
     */
    FileEntry( File root, String path ) {
        Objects.requireNonNull( root );
        this.root = root;
        this.path = PersistenceHelper.checkName( path );
        // The first character of the checked path is dropped so the rest resolves relative to
        // root, for example /a/b gives root/a/b.
        this.file = new File( root, this.path.substring( 1 ) );
    }

    @Override
    public String getPath() {
        return path;
    }

    public FileEntry childEntry( String name ) {
        // The name is resolved against this entry's path by PersistenceHelper, and the result
        // becomes a new entry over the same root.
        String newPath = PersistenceHelper.resolve( path, name );
        return new FileEntry( root, newPath );
    }

    public FileEntry parentEntry() {
        String newPath = PersistenceHelper.getParentPath( path );
        // A null parent path ends the upward walk in deleteEmptyAncestors and is returned as is
        // from getParent.
        if( newPath == null ) {
            return null;
        }
        return new FileEntry( root, newPath );
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public List<PersistenceEntry> getChildren() {
        List<PersistenceEntry> childList = new ArrayList<>();
        // listFiles returns null when the file is missing or is not a directory, which leaves the
        // list empty.
        File[] childArray = file.listFiles();
        if( childArray != null ) {
            String path = getPath();
            for( File child : childArray ) {
                // A file name that resolve or the constructor rejects throws here and is simply
                // left out of the children.
                try {
                    String childPath = PersistenceHelper.resolve( path, child.getName() );
                    childList.add( new FileEntry( root, childPath ) );
                } catch( Exception ex ) {
                    // there are files which are not legal
                }
            }
        }
        return childList;
    }

    @Override
    public Iterable<PersistenceEntry> search( String pattern ) {
        // The pattern is appended to this entry's file path before conversion to a regex, so it is
        // matched against full file system paths of descendants rather than bare entry names.
        Pattern searchPattern = Pattern.compile( PersistenceHelper.searchPatternToRegex( new File( file, pattern ).toString() ) );
        // Length of the root path string, cut off the front of each matching path to get back an
        // entry path.
        int fileNameOffset = root.toString().length();
        return () -> new Iterator<PersistenceEntry>() {

            private FileEntry current;

            // Stack of per-directory work lists for a depth-first walk; the last deque belongs to
            // the most recently entered directory.
            private ArrayDeque<ArrayDeque<File>> dirs = new ArrayDeque<>();
            {
                File[] fileList = file.listFiles();
                if (fileList != null) {
                    dirs.add(new ArrayDeque<>(Arrays.asList( fileList )));
                }
            }

            @Override
            public boolean hasNext() {
                if( current == null ) {
                    // Each file taken is first expanded, pushing its children, and only then
                    // tested; since a match returns before those children are visited, a directory
                    // is yielded before its contents, and files within one directory come out in
                    // reverse listFiles order.
                    for( ArrayDeque<File> deque; (deque = dirs.peekLast()) != null; ) {
                        File next = deque.pollLast();
                        // An exhausted directory list is popped so the walk resumes in its
                        // parent's list.
                        if( next == null ) {
                            dirs.removeLast();
                            continue;
                        }
                        File[] fileList = next.listFiles();
                        if (fileList != null) {
                            dirs.add(new ArrayDeque<>( Arrays.asList( fileList )    ));
                        }
                        String fileName = next.getAbsolutePath();
                        if( searchPattern.matcher( fileName ).matches() ) {
                            fileName = fileName.substring( fileNameOffset );
                            // A matching file whose path is not a legal entry name is skipped and
                            // the search goes on.
                            try {
                                current = new FileEntry( root, fileName );
                                return true;
                            } catch( Exception ex ) {
                                // this is not a valid entry
                            }
                        }
                    }
                }
                // current stays set until nextEntry takes it, so repeated hasNext calls do not
                // advance the walk.
                return current != null;
            }

            public PersistenceEntry nextEntry() {
                if( !hasNext() ) {
                    throw new NoSuchElementException();
                }
                FileEntry n = current;
                current = null;
                return n;
            }

            @Override
            public PersistenceEntry next() {
                return nextEntry();
            }
        };
    }

    /**
     * An entry that became a directory because it has children keeps its value in the !data file
     * inside it; otherwise the entry's own file is the value.
     */
    private File dataFile() {
        return file.isDirectory() ? new File( file, DATA ) : file;
    }

    @Override
    public String getString() {
        // Any IOException, including a missing file, comes back as null rather than being thrown;
        // getBytes and getInputStream behave the same way.
        try {
            return IOFunctions.readString( dataFile(), StandardCharsets.UTF_8 );
        } catch( IOException e ) {
            return null;
        }
    }

    @Override
    public byte[] getBytes() {
        try {
            return IOFunctions.readBytes( dataFile() );
        } catch( IOException e ) {
            return null;
        }
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new FastBufferedInputStream( new FileInputStream( dataFile() ) );
        } catch( IOException e ) {
            return null;
        }
    }

    @Override
    public void setString( String value ) {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public void setBytes( byte[] value ) {
        // The value is written straight to the entry's file; if that file is a directory, opening
        // it fails and the value goes to !data instead, and if that also fails the first exception
        // is rethrown.
        ensureParentDirectory();
        try( FileOutputStream out = new FileOutputStream( file ) ) {
            out.write( value );
        } catch( IOException ex ) {
            if( file.isDirectory() ) {
                // special case where the file represents a directory and there is data
                File dataFileEntry = new File( file, DATA );
                try( FileOutputStream out = new FileOutputStream( dataFileEntry ) ) {
                    out.write( value );
                } catch( IOException ex2 ) {
                    // here we throw the original exception
                    ErrorCode.throwAny( ex );
                }
            } else {
                ErrorCode.throwAny( ex );
            }
        }
    }

    @Override
    public void setInputStream( InputStream value ) {
        ensureParentDirectory();
        // The target is chosen through dataFile up front, so a directory entry streams into its
        // !data file.
        try( FileOutputStream out = new FileOutputStream( dataFile() ) ) {
            IOFunctions.copyData( value, out );
        } catch( IOException ex ) {
            ErrorCode.throwAny( ex );
        }
    }

    @Override
    public OutputStream getOutputStream() {
        ensureParentDirectory();
        try {
            // The returned stream is open on the value file; the caller must close it for the
            // value to be complete.
            return new FileOutputStream( dataFile() );
        } catch( IOException ex ) {
            ErrorCode.throwAny( ex );
            return null;
        }
    }

    /**
     * Creates the parent directories of this entry. If an ancestor already exists as a file, it is turned into a directory
     * and its previous value is moved to the {@link #DATA} file inside this directory.
     */
    @SuppressWarnings("FileSystemHierarchyRoot")
    private void ensureParentDirectory() {
        // For entry /a/b/c where /a is a regular file: root/a/b is neither a directory nor a file,
        // so the walk moves to root/a, converts it and stops, and then mkdirs creates root/a/b
        // because the walk left the original parent.
        File parentFolder = file.getParentFile();
        File orgParentFolder = parentFolder;
        while( !parentFolder.isDirectory() ) {
            if( parentFolder.isFile() ) {
                // if there exists a file as an directory for the parent we must hide it and
                // place it as data in the directory
                File intermediateFile = new File( parentFolder.getParentFile(), "!data_" );
                parentFolder.renameTo( intermediateFile );
                parentFolder.mkdir();
                intermediateFile.renameTo( new File( parentFolder, DATA ) );
                break;
            }
            parentFolder = parentFolder.getParentFile();
        }
        // When the direct parent was itself the converted file, mkdir has already created it and
        // nothing more is needed.
        if( parentFolder != orgParentFolder ) {
            orgParentFolder.mkdirs();
        }
    }

    @Override
    public long size() {
        // A directory entry's size is the length of its !data file; File.length gives 0 for a
        // missing file, so an entry without a value reports 0.
        if( file.isDirectory() ) {
            return new File( file, DATA ).length();
        }
        return file.length();
    }

    @Override
    public void deleteTree() {
        // Emptied ancestors are pruned only after a successful delete; a failed delete throws only
        // if the file still exists, so deleting a missing entry is silent.
        if( IOFunctions.deleteDir( file ) ) {
            deleteEmptyAncestors();
        } else if( file.exists() ) {
            ErrorCode.throwAny( new IOException( "Persistence entry was not deleted: " + getPath() ) );
        }
    }

    @Override
    public void deleteValue() {
        if( file.isDirectory() ) {
            // remove in any case
            new File( file, DATA ).delete();
        }
        // File.delete removes only an empty directory, so an entry that still has children keeps
        // its directory after its !data value is gone.
        if( file.delete() ) {
            deleteEmptyAncestors();
        }
    }

    /**
     * Walks upward deleting each ancestor; File.delete fails on a non-empty directory, which stops
     * the walk at the first ancestor still holding other entries.
     */
    private void deleteEmptyAncestors() {
        FileEntry current = this;
        FileEntry parent;
        while( (parent = current.parentEntry()) != null ) {
            if( !parent.file.delete() ) {
                break;
            }
            current = parent;
        }
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public PersistenceEntry getParent() {
        return parentEntry();
    }

    @Override
    public PersistenceEntry resolve( String name ) throws NullPointerException, IllegalArgumentException {
        return childEntry( name );
    }

}
