/*
 * Checks event logs that the persistence keeps as CSV files in its eventlog folder. It covers
 * registration, entries written in the background, the security log, archiving an oversized file,
 * and that reading a log to its end closes the file. The rows helper polls until the wanted number
 * of rows is there.
 */
package com.inet.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.persistence.TestPersistence;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Event logs written as CSV files of the persistence.
 */
public class EventLogTest {

    /**
     * Its constant names are what lands in the event column, as Saved in the expected row shows.
     */
    private enum Job {
        Saved, Removed
    }

    @Test
    public void eventsAreWrittenArchivedAndReadBack() throws Exception {
        Persistence persistence = TestPersistence.get();
        EventLog<Job> log = EventLog.register( "job5" );
        // A name can be registered only once.
        assertThrows( IllegalStateException.class, () -> EventLog.register( "job5" ) );
        log.log( Job.Saved, "saved \"a, b\"", "data", 7, null );
        // the security log can hold the entries of other tests already
        int securityRows = 0;
        // Counts the existing rows only; next() is called in the loop header.
        for( Iterator<String[]> it = persistence.getEventLogPersistence( "security" ).getEvents( 8 ); it.hasNext(); it.next() ) {
            securityRows++;
        }
        SecurityEventLog.LoginFailed.log();

        List<String[]> rows = rows( persistence.getEventLogPersistence( "job5" ), 1 );
        // the time of the first row follows the byte order mark of the file
        Instant.parse( rows.get( 0 )[0] );
        // Columns 1 to 7 of the first row. A null argument becomes an empty field and the number 7
        // its text. The message with quotes and a comma comes back as one field.
        assertArrayEquals( new String[] { "", "", "Saved", "saved \"a, b\"", "data", "7", "" }, Arrays.copyOfRange( rows.get( 0 ), 1, 8 ) );
        // Waits for one row more than before and takes the last one: with 3 old rows it waits for
        // 4 and reads index 3.
        String[] security = rows( persistence.getEventLogPersistence( "security" ), securityRows + 1 ).get( securityRows );
        assertEquals( "LoginFailed", security[3] );
        assertEquals( "Login failed", security[4] );

        // a full file (1 MB) is archived after the next entry and a new file is started
        File folder = new File( TestPersistence.folder(), "eventlog" );
        // A mebibyte of zero bytes, appended directly to the file, pushes job5.csv past the size
        // limit.
        try( FileOutputStream out = new FileOutputStream( new File( folder, "job5.csv" ), true ) ) {
            out.write( new byte[1024 * 1024] );
        }
        log.log( Job.Removed, "into the archive", null );
        // The archive copy appears in the background, so the folder is polled for up to 100 × 20
        // ms.
        for( int i = 0; i < 100 && folder.list( ( dir, name ) -> name.startsWith( "job5-" ) ).length == 0; i++ ) {
            Thread.sleep( 20 );
        }
        assertEquals( 1, folder.list( ( dir, name ) -> name.startsWith( "job5-" ) ).length );
        log.log( Job.Removed, "new file", null );
        assertEquals( "new file", rows( persistence.getEventLogPersistence( "job5" ), 1 ).get( 0 )[4] );
    }

    /**
     * Wait for the rows that the log writes in the background.
     */
    private static List<String[]> rows( EventLogPersistence events, int count ) throws InterruptedException {
        // Each pass sleeps first, then rereads the whole log from the start, hence the clear.
        // After 100 passes it returns whatever it has, possibly fewer than count.
        List<String[]> rows = new ArrayList<>();
        for( int i = 0; i < 100 && rows.size() < count; i++ ) {
            Thread.sleep( 20 );
            rows.clear();
            for( Iterator<String[]> it = events.getEvents( 8 ); it.hasNext(); ) {
                // The clone keeps each stored row independent of the array that next() returned.
                rows.add( it.next().clone() );
            }
        }
        return rows;
    }

    @Test
    public void readingTheEventsToTheEndReleasesTheFile() throws Exception {
        File file = new File( TestPersistence.folder(), "eventlog/job7.csv" );
        file.getParentFile().mkdirs();
        Files.writeString( file.toPath(), "a,b\nc,d\n" );
        int rows = 0;
        for( Iterator<String[]> it = TestPersistence.get().getEventLogPersistence( "job7" ).getEvents( 2 ); it.hasNext(); it.next() ) {
            rows++;
        }
        assertEquals( 2, rows );
        // no descriptor of the process still points at the file
        for( File fd : new File( "/proc/self/fd" ).listFiles() ) {
            assertNotEquals( file.getCanonicalFile(), fd.getCanonicalFile() );
        }
        file.delete();
    }
}
