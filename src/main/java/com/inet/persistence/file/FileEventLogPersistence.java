/*
 * Appends event log records as lines of a CSV file and reads them back, with rotation left to the
 * inherited FileArchiver logic that runs after each write. write formats an event into a reused
 * buffer and gets the cached writer from openWriter, which lazily opens the file in append mode
 * and writes a header when the file is empty. Each event is flushed on its own. close drops the
 * cached writer so the next write reopens the file. getEvents streams the file line by line,
 * parsing each line into one shared column array.
 */
package com.inet.persistence.file;

import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.logging.EventLog;
import com.inet.logging.FileArchiver;
import com.inet.logging.LogManager;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * The file based event log implementation.
 */
class FileEventLogPersistence extends FileArchiver implements EventLogPersistence {

    private final File file;

    /**
     * Opened lazily by openWriter and cleared by close; null means the next write reopens the
     * file.
     */
    private UTF8StreamWriter writer;

    /**
     * Reused for every event and cleared before each formatting.
     */
    private final StringBuilder buffer = new StringBuilder();

    /**
     * @param file the CSV file to use for the event log.
     */
    FileEventLogPersistence( File file ) {
        this.file = file;
    }

    @Override
    protected File getFile() {
        return file;
    }

    @Override
    protected int getMaxLogSize() {
        // The event log rotates at a tenth of the inherited maximum but never below 1, e.g. 50
        // becomes 5 and 5 becomes 1.
        return Math.max( 1, super.getMaxLogSize() / 10 );
    }


    @Override
    public void close() {
        // The field is cleared before closing, so even a failed close leaves the next write to
        // open a fresh writer.
        UTF8StreamWriter writer = this.writer;
        this.writer = null;
        try {
            if( writer != null ) {
                writer.close();
            }
        } catch( Exception ex ) {
            LogManager.getConfigLogger().error( ex );
        }
    }

    @Override
    public void delete() {
        // Closing first releases the open handle before the file is removed.
        close();
        getFile().delete();
    }

    @Override
    public void write( @Nonnull EventLog.EventData e ) {
        try {
            buffer.setLength( 0 );
            PersistenceHelper.appendTo( buffer, e );
            buffer.append( '\n' );
            UTF8StreamWriter writer = openWriter();
            writer.append( buffer );
            // Flushing each event puts the record in the file before archivIfNeeded checks whether
            // to archive.
            writer.flush();

            archivIfNeeded();
        } catch( Throwable ex ) {
            // Failures are only logged, so writing an event never throws to the caller.
            LogManager.getConfigLogger().error( ex );
        }
    }

    private UTF8StreamWriter openWriter() throws IOException {
        if( writer == null ) {
            // While maintenance is shutting down or in progress, events go to a throwaway
            // in-memory writer that is not cached, so they are dropped and the file stays closed.
            switch( MaintenanceMode.getState() ) {
                case SHUTDOWN:
                case IN_PROGRESS:
                    return new UTF8StreamWriter( new FastByteArrayOutputStream() );
            }

            File f = getFile();
            File folder = f.getParentFile();
            folder.mkdirs();
            // Append mode keeps earlier events; the length check right after it writes the header
            // only for a new or empty file.
            FileOutputStream out = new FileOutputStream( f, true );
            if( f.length() == 0 ) {
                writeNewFileHeader( out );
            }
            writer = new UTF8StreamWriter( new FastBufferedOutputStream( out ) );
        }
        return writer;
    }

    @Override
    public Iterator<String[]> getEvents( final int columnCount ) {
        try {
            return new Iterator<String[]>() {

                // One array is refilled for each parsed line and returned by every next call, so
                // callers must copy a row before advancing.
                private String[] columns = new String[columnCount];

                // The file is opened when the iterator is built, inside the enclosing try, so a
                // missing file yields an empty iterator instead.
                private UTF8StreamReader reader =
                        new UTF8StreamReader( new FastBufferedInputStream( new FileInputStream( file ) ) );

                private BufferedReader lineReader = new BufferedReader( reader );

                private boolean hasPending;

                @Override
                public boolean hasNext() {
                    if( !hasPending ) {
                        try {
                            for( String line; (line = lineReader.readLine()) != null; ) {
                                try {
                                    // Lines that parseEventLine rejects are skipped, as are lines
                                    // that throw, which are also logged at debug level.
                                    if( PersistenceHelper.parseEventLine( line, columns ) ) {
                                        hasPending = true;
                                        break;
                                    }
                                } catch( Throwable th ) {
                                    LogManager.getLogger( "Statistics" ).debug( th );
                                }
                            }
                        } catch( IOException ex ) {
                            // only log this exception
                            LogManager.getLogger( "Statistics" ).debug( ex );
                        }
                        // Reaching the end of the file closes the reader.
                        if( !hasPending ) {
                            // the file ends here, release it
                            try {
                                lineReader.close();
                            } catch( IOException ex ) {
                                LogManager.getLogger( "Statistics" ).debug( ex );
                            }
                        }
                    }
                    return hasPending;
                }

                public String[] nextRow() {
                    if( !hasNext() ) {
                        throw new NoSuchElementException();
                    }
                    // hasNext has already filled columns; clearing hasPending makes the next
                    // hasNext read the following line.
                    hasPending = false;
                    return columns;
                }

                @Override
                public String[] next() {
                    return nextRow();
                }

            };
        } catch( FileNotFoundException ex ) {
            // only log this exception
            LogManager.getLogger( "Statistics" ).debug( ex );
            return Collections.emptyIterator();
        }
    }

    @Override
    public InputStream getContent( int columnCount ) {
        try {
            // The raw file bytes, including any header line, or null if the file cannot be opened.
            return new FileInputStream( file );
        } catch( IOException ex ) {
            return null;
        }
    }
}
