package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An opened ZIP archive whose entries are read one after the other.
 */
@InternalApi
public interface ArchiveFile extends Closeable {

    /**
     * Get the next entry of the archive.
     *
     * @return the entry or null at the end of the archive
     * @throws IOException if the archive can not be read
     */
    @Nullable
    ZipEntry getNextEntry() throws IOException;

    /**
     * Get the content of an entry.
     *
     * @param entry the entry
     * @return the content
     * @throws IOException if the archive can not be read
     */
    @Nonnull
    InputStream getInputStream( @Nonnull ZipEntry entry ) throws IOException;
}
