/*
 * Tests of the file persistence that TestPersistence points at a temporary home folder, where
 * every test shares one instance. Entries are written through the first instance and read back
 * through a second one from new FilePersistenceFactory( null ), which finds the same files on
 * disk. The tests cover values with children, persistence URLs, the order of the maintenance mode
 * listeners and the reset, the path rules, and lock refusal across threads. One test starts a
 * separate JVM with an unknown persistence config. Tests that write entries use their own
 * top-level name, such as job1, job2 or job3, and delete it at the end.
 */
package com.inet.persistence;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.thread.ServerLock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Entries of the file persistence, persistence URLs, the maintenance mode and the rules of paths, locks and factories.
 */
public class PersistenceTest {

    @Test
    public void entriesAreKeptAsFilesAndSeenByASecondStart() throws Exception {
        // TestPersistence.get is synchronized and builds the temporary folder only on its first
        // call, so all tests here share the same files and instance.
        Persistence persistence = TestPersistence.get();
        persistence.resolve( "job1/doc" ).setString( "text äö" );
        persistence.resolve( "job1/bin" ).setBytes( new byte[] { 1, 2, 3 } );
        persistence.resolve( "job1/data/stream" ).setInputStream( new ByteArrayInputStream( "streamed".getBytes( UTF_8 ) ) );
        // Writing a child under "doc", which already holds a value, turns doc into a folder. The
        // try-with-resources closes the stream before the files are checked.
        try( OutputStream out = persistence.resolve( "job1/doc/child" ).getOutputStream() ) {
            out.write( "child".getBytes( UTF_8 ) );
        }
        // a value with children is a folder that keeps the value in its !data file
        File folder = new File( TestPersistence.folder(), "job1" );
        assertTrue( new File( folder, "doc/!data" ).isFile() );

        // With no configuration this second instance uses the same home folder, so the reads below
        // show what is on disk, not what the first instance keeps.
        Persistence second = new FilePersistenceFactory( null ).createInstance();
        PersistenceEntry job1 = second.resolve( "job1" );
        assertEquals( "text äö", job1.resolve( "doc" ).getString() );
        assertArrayEquals( new byte[] { 1, 2, 3 }, job1.resolve( "bin" ).getBytes() );
        try( InputStream in = job1.resolve( "data/stream" ).getInputStream() ) {
            assertEquals( "streamed", new String( in.readAllBytes(), UTF_8 ) );
        }
        // getChildren gives only the direct children, so stream and child are absent. Sorting
        // keeps the check independent of listing order.
        assertEquals( "[bin, data, doc]", job1.getChildren().stream().map( PersistenceEntry::getName ).sorted().collect( Collectors.toList() ).toString() );
        // walk lists every descendant but not job1 itself, and includes "data" although only its
        // child holds a value.
        assertEquals( "[/job1/bin, /job1/data, /job1/data/stream, /job1/doc, /job1/doc/child]",
                      job1.walk().map( PersistenceEntry::getPath ).sorted().collect( Collectors.toList() ).toString() );
        // The pattern is relative to job1: "*" matches data and "str*" matches stream.
        assertEquals( "[/job1/data/stream]", job1.walk( "*/str*" ).collect( Collectors.toList() ).toString() );

        // The delete through the second instance is checked through the first, since both work on
        // the same files.
        job1.resolve( "doc" ).deleteTree();
        assertFalse( persistence.resolve( "job1/doc/child" ).exists() );
        // deleteValue drops only the value, and a later getBytes answers null instead of throwing.
        job1.resolve( "bin" ).deleteValue();
        assertEquals( null, persistence.resolve( "job1/bin" ).getBytes() );
        job1.deleteTree();
        assertFalse( folder.exists() );
    }

    /**
     * Replaces the value of an entry that already has a child, by stream and by output stream, and
     * checks that the child survives.
     */
    @Test
    public void aValueWithChildrenIsWrittenByStream() throws Exception {
        Persistence persistence = TestPersistence.get();
        PersistenceEntry parent = persistence.resolve( "job3/parent" );
        parent.setString( "value" );
        persistence.resolve( "job3/parent/child" ).setString( "child" );
        // The entry is already a folder here, so this replacement goes to its !data file rather
        // than to a plain file as at the setString above.
        parent.setInputStream( new ByteArrayInputStream( "streamed".getBytes( UTF_8 ) ) );
        assertEquals( "streamed", parent.getString() );
        // The output stream replaces "streamed" instead of appending to it.
        try( OutputStream out = parent.getOutputStream() ) {
            out.write( "written".getBytes( UTF_8 ) );
        }
        assertEquals( "written", parent.getString() );

        PersistenceEntry second = new FilePersistenceFactory( null ).createInstance().resolve( "job3/parent" );
        try( InputStream in = second.getInputStream() ) {
            assertEquals( "written", new String( in.readAllBytes(), UTF_8 ) );
        }
        assertEquals( "child", second.resolve( "child" ).getString() );
        // The parent of job3/parent is job3, so the whole tree of this test is removed.
        second.getParent().deleteTree();
    }

    @Test
    public void persistenceUrlsReadAndWriteEntries() throws Exception {
        PersistenceEntry entry = TestPersistence.get().resolve( "job2/a b.txt" );
        // toURL uses the "persistence:" scheme and the entry path, with the blank encoded as %20.
        URL url = entry.toURL();
        assertEquals( "persistence:/job2/a%20b.txt", url.toString() );
        try( OutputStream out = url.openConnection().getOutputStream() ) {
            out.write( "via url".getBytes( UTF_8 ) );
        }
        assertEquals( "via url", entry.getString() );
        // java.net.URL resolves the "persistence" scheme here without a handler being passed, so a
        // stream handler for it is registered in this JVM.
        try( InputStream in = new URL( "persistence:/job2/a%20b.txt" ).openStream() ) {
            assertEquals( "via url", new String( in.readAllBytes(), UTF_8 ) );
        }
        // Opening a URL of an entry that does not exist fails with FileNotFoundException rather
        // than yielding an empty stream.
        assertThrows( FileNotFoundException.class, () -> new URL( "persistence:/job2/missing" ).openStream() );
        entry.getParent().deleteTree();
    }

    @Test
    public void maintenanceModePassesItsStatesAndAllowsTheReset() throws Exception {
        // A thread-safe list records the calls whichever thread makes them.
        List<String> calls = new CopyOnWriteArrayList<>();
        // "late" is registered first, so the expected list shows that listeners are ordered by
        // order(), with 10 before 20, not by registration.
        MaintenanceMode.addListener( listener( "late", 20, calls ) );
        MaintenanceMode.addListener( listener( "early", 10, calls ) );
        Persistence before = TestPersistence.get();
        // Outside the maintenance mode a reset is refused.
        assertThrows( IllegalStateException.class, Persistence::reset );

        MaintenanceMode.start();
        try {
            assertEquals( MaintenanceMode.IN_PROGRESS, MaintenanceMode.getState() );
            Persistence.reset();
            assertNotSame( before, Persistence.getInstance() );
        } finally {
            // finish runs in finally so the static mode is not left on for later tests if an
            // assertion fails.
            MaintenanceMode.finish();
        }
        assertEquals( MaintenanceMode.NONE, MaintenanceMode.getState() );
        // Each phase calls all listeners before the next phase starts: start gives PREPARE and
        // then SHUTDOWN, and finish runs with the state already back to NONE.
        assertEquals( List.of( "early prepare PREPARE", "late prepare PREPARE", "early shutdown SHUTDOWN", "late shutdown SHUTDOWN",
                               "early finish NONE", "late finish NONE" ), calls );
    }

    /**
     * The listener records its name, the phase and the state of the mode at the moment of the
     * call.
     */
    private static MaintenanceModeListener listener( String name, int order, List<String> calls ) {
        return new MaintenanceModeListener() {

            @Override
            public void prepare() {
                calls.add( name + " prepare " + MaintenanceMode.getState() );
            }

            @Override
            public void shutdown() {
                calls.add( name + " shutdown " + MaintenanceMode.getState() );
            }

            @Override
            public void finish() {
                calls.add( name + " finish " + MaintenanceMode.getState() );
            }

            @Override
            public int order() {
                return order;
            }
        };
    }

    @Test
    public void pathsStayBelowTheRootAndLockedEntriesAreRefused() throws Exception {
        Persistence persistence = TestPersistence.get();
        // The path would leave the root, since ".." at the top goes above it.
        assertThrows( IllegalArgumentException.class, () -> persistence.resolve( "../outside" ) );
        // From rules/x, three ".." steps go two levels above the root, and resolve on an entry
        // refuses this as well.
        assertThrows( IllegalArgumentException.class, () -> persistence.resolve( "rules/x" ).resolve( "../../../outside" ) );
        // Wildcards belong to walk patterns and are refused in a plain path.
        assertThrows( IllegalArgumentException.class, () -> persistence.resolve( "rules/*" ) );
        // A ".." that stays inside is normalized: rules/../inside becomes /inside.
        assertEquals( "/inside", persistence.resolve( "rules/../inside" ).getPath() );

        // tryLock answers a lock or null, so the non-null check shows the lock was taken.
        try( ServerLock lock = persistence.tryLock( "rules/entry" ) ) {
            assertNotNull( lock );
            assertFalse( inOtherThread( () -> persistence.tryLock( "rules/entry" ) ) );
        }
        // Once the lock is closed, another thread can take the same name.
        assertTrue( inOtherThread( () -> persistence.tryLock( "rules/entry" ) ) );

        try( ServerLock read = persistence.tryReadLock( "rules/rw" ) ) {
            // Read locks are shared, but a write lock is refused while a read lock is held.
            assertTrue( inOtherThread( () -> persistence.tryReadLock( "rules/rw" ) ) );
            assertFalse( inOtherThread( () -> persistence.tryWriteLock( "rules/rw" ) ) );
        }
    }

    /**
     * Try a lock in another thread and release it there.
     */
    private static boolean inOtherThread( Supplier<ServerLock> tryLock ) throws Exception {
        // supplyAsync runs the attempt on a pool thread, so it competes with the test thread's
        // lock. A lock taken there is closed at once so no pool thread keeps holding it.
        return CompletableFuture.supplyAsync( () -> {
            ServerLock lock = tryLock.get();
            if( lock != null ) {
                lock.close();
            }
            return lock != null;
        } ).get();
    }

    @Test
    public void anUnknownPersistenceStopsTheStart() throws Exception {
        // The locations the test classes and Persistence were loaded from are added to the class
        // path, so the child JVM finds Start and the persistence classes.
        String classPath = System.getProperty( "java.class.path" ) + File.pathSeparator
                        + new File( PersistenceTest.class.getProtectionDomain().getCodeSource().getLocation().toURI() ) + File.pathSeparator
                        + new File( Persistence.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
        // The system property names a persistence config that no persistence accepts, and the
        // error stream is merged into the output.
        Process process = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).toString(), "-Dinet_persistence=unknown:store", "-cp",
                                              classPath, Start.class.getName() ).redirectErrorStream( true ).start();
        // The whole output is read before waitFor so the child cannot block on a full pipe.
        String output = new String( process.getInputStream().readAllBytes(), UTF_8 );
        // The Error escapes main, and the JVM exits with 1 on an uncaught throwable.
        assertEquals( 1, process.waitFor() );
        assertTrue( output.contains( "java.lang.Error: No Persistence loaded for config: unknown:store" ), output );
    }

    /**
     * Starts the persistence in a new process.
     */
    public static class Start {

        /**
         * Creating the persistence instance is all that is needed to make the config fail.
         */
        public static void main( String[] args ) {
            Persistence.getInstance();
        }
    }
}
