/*
 * Wraps a local file or directory as a ResourceFile: paths and URLs come from the File, and
 * children resolve relative to it. createArchiveFile opens a ZipFile and takes one entry
 * enumeration at that moment, so each getNextEntry call advances shared state and returns each
 * entry once; the ZipFile stays open until close is called.
 */
package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ResourceFile} on the local file system.
 */
@InternalApi
public class FileResourceFile implements ResourceFile {

    @Nonnull
    private final File file;

    /**
     * Create a resource file.
     *
     * @param file the file or directory
     */
    public FileResourceFile( @Nonnull File file ) {
        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPath() {
        return file.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public URL getURL() {
        try {
            return file.toURI().toURL();
        } catch( MalformedURLException ex ) {
            // The checked exception is wrapped unchecked so that getURL needs no throws clause.
            throw new IllegalStateException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ResourceFile createChild( @Nonnull String name ) {
        // The child is only a path; nothing is created or checked for existence here.
        return new FileResourceFile( new File( file, name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ArchiveFile createArchiveFile() throws IOException {
        ZipFile zip = new ZipFile( file );
        Enumeration<? extends ZipEntry> entries = zip.entries();
        return new ArchiveFile() {

            @Override
            @Nullable
            public ZipEntry getNextEntry() {
                // Returns null once the enumeration is exhausted, which ends a caller's search
                // loop.
                return entries.hasMoreElements() ? entries.nextElement() : null;
            }

            @Override
            @Nonnull
            public InputStream getInputStream( @Nonnull ZipEntry entry ) throws IOException {
                return zip.getInputStream( entry );
            }

            @Override
            public void close() throws IOException {
                // Closing the ZipFile also closes any stream returned by getInputStream.
                zip.close();
            }
        };
    }
}
