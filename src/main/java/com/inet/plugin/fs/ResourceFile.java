package com.inet.plugin.fs;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A file or directory of the application, for example a plugin archive, on the file system or in another location.
 */
@InternalApi
public interface ResourceFile {

    /**
     * Get the path of this file.
     *
     * @return the path
     */
    @Nonnull
    String getPath();

    /**
     * Get the URL of this file.
     *
     * @return the URL
     */
    @Nonnull
    URL getURL();

    /**
     * Get a child of this directory.
     *
     * @param name the name of the child
     * @return the child, which does not need to exist
     */
    @Nonnull
    ResourceFile createChild( @Nonnull String name );

    /**
     * Open this file as an archive.
     *
     * @return the archive, which must be closed
     * @throws IOException if the file can not be read
     */
    @Nonnull
    ArchiveFile createArchiveFile() throws IOException;
}
