package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Base class for a log file that is archived when it becomes too large.
 */
@InternalApi
public abstract class FileArchiver
{

    /**
     * Get the current file.
     *
     * @return the file
     */
    protected abstract File getFile();

    /**
     * Get the size from which the file is archived.
     *
     * @return the maximum size
     */
    protected int getMaxLogSize()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Archive the current file if it has reached the maximum size.
     *
     * @throws IOException if an I/O error occurs
     */
    protected void archivIfNeeded() throws IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Write the header of a new file.
     *
     * @param out the stream of the new file
     * @throws IOException if an I/O error occurs
     */
    protected void writeNewFileHeader( @Nonnull FileOutputStream out ) throws IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
