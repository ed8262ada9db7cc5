package com.inet.logging;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Writes the logging events to the log file and archives it when it becomes too large. The log file is the system
 * property "log.file"; without it nothing is written.
 */
@InternalApi
public class LogFileArchiver extends FileArchiver implements LoggingAppender
{

    private File   file;

    private Writer writer;

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void append( @Nonnull LoggingEvent event )
    {
        File current = getFile();
        // When the "log.file" property changes or is removed, the open writer is closed so the
        // next write opens the new file. Without a file, the event is dropped.
        if( current == null || !current.equals( file ) ) {
            close();
            file = current;
            if( current == null ) {
                return;
            }
        }
        try {
            if( writer == null ) {
                File folder = file.getAbsoluteFile().getParentFile();
                folder.mkdirs();
                FileOutputStream out = new FileOutputStream( file, true );
                // The header goes only into a new or empty file, and before the writer wraps the
                // stream. Appending to an existing file does not repeat it.
                if( file.length() == 0 ) {
                    writeNewFileHeader( out );
                }
                writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
            }
            writer.write( FormattedLogStream.format( event ) );
            writer.write( System.lineSeparator() );
            // Each event is flushed so its bytes are in the file before archivIfNeeded() runs.
            writer.flush();
            archivIfNeeded();
        } catch( IOException ex ) {
            // the logging can't log its own failure to the file
            ex.printStackTrace();
            // After a failure the writer is dropped, so the next event reopens the file.
            close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected File getFile()
    {
        String name = System.getProperty( "log.file" );
        return name == null || name.isEmpty() ? null : new File( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void close()
    {
        Writer writer = this.writer;
        // The field is cleared before closing, so a close that fails still leaves no stale writer.
        this.writer = null;
        try {
            if( writer != null ) {
                writer.close();
            }
        } catch( IOException ex ) {
            ex.printStackTrace();
        }
    }
}
