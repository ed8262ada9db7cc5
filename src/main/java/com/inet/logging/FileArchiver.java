package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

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
     * Close the current file. The next write opens a new one.
     */
    protected abstract void close();

    /**
     * Get the size from which the file is archived, in megabytes: the system property "log.maxsize", by default 10.
     *
     * @return the maximum size
     */
    protected int getMaxLogSize()
    {
        // Values below 1, e.g. 0 or -5, are raised to 1 MB. A value that is not a number gives the
        // default of 10.
        return Math.max( 1, Integer.getInteger( "log.maxsize", 10 ).intValue() );
    }

    /**
     * Archive the current file if it has reached the maximum size: it is closed and renamed to
     * &lt;name&gt;-&lt;yyyyMMdd-HHmmss&gt;.&lt;extension&gt; in the same folder.
     *
     * @throws IOException if an I/O error occurs
     */
    protected void archivIfNeeded() throws IOException
    {
        File file = getFile().getAbsoluteFile();
        // 1024L keeps the product in long, e.g. 10 gives 10,485,760 bytes. A missing file has
        // length 0 and is never archived.
        if( file.length() < getMaxLogSize() * 1024L * 1024L ) {
            return;
        }
        // The file is closed before the move, because an open file cannot be moved on every
        // platform.
        close();
        String name = file.getName();
        int dot = name.lastIndexOf( '.' );
        // dot > 0 keeps a leading dot in the base name, e.g. "app.log" becomes "app-<time>.log",
        // but ".log" becomes ".log-<time>".
        String base = dot > 0 ? name.substring( 0, dot ) : name;
        String extension = dot > 0 ? name.substring( dot ) : "";
        String time = new SimpleDateFormat( "yyyyMMdd-HHmmss" ).format( new Date() );
        File archive = new File( file.getParentFile(), base + '-' + time + extension );
        // Two archives within the same second get a counter, e.g. "app-<time>-1.log".
        for( int i = 1; archive.exists(); i++ ) {
            archive = new File( file.getParentFile(), base + '-' + time + '-' + i + extension );
        }
        // Files.move without options fails if the target exists. The loop above avoids that case.
        Files.move( file.toPath(), archive.toPath() );
    }

    /**
     * Write the header of a new file, the UTF-8 byte order mark.
     *
     * @param out the stream of the new file
     * @throws IOException if an I/O error occurs
     */
    protected void writeNewFileHeader( @Nonnull FileOutputStream out ) throws IOException
    {
        // the byte order mark tells readers such as spreadsheet programs that the file is UTF-8
        out.write( new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF } );
    }
}
