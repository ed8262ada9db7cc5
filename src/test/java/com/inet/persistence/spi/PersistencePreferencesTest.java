/*
 * Tests PersistencePreferences on the test persistence. A node flushed through it becomes a file
 * under preferences/ in the persistence folder, a preferences object over a second instance reads
 * it back, and removing the parent node deletes the file. Persistence.getPreferences( true ) for
 * the default file persistence returns a WrappedPeferences that writes into the Java user
 * preferences, and the test cleans that up again.
 */
package com.inet.persistence.spi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.Persistence;
import com.inet.persistence.TestPersistence;
import com.inet.persistence.file.FilePersistenceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * Preferences kept in the persistence.
 */
public class PersistencePreferencesTest {

    @Test
    public void nodesAndValuesSurviveARestart() throws Exception {
        // "job3/window" creates two levels, so removing job3 below also covers a node with a
        // child.
        Preferences node = new PersistencePreferences( TestPersistence.get(), false ).node( "job3/window" );
        node.put( "title", "main" );
        node.putInt( "width", 640 );
        node.flush();
        File stored = new File( TestPersistence.folder(), "preferences/job3/window" );
        // The stored file holds the values as JSON-style quoted key and value pairs.
        assertTrue( new String( Files.readAllBytes( stored.toPath() ), UTF_8 ).contains( "\"title\":\"main\"" ) );

        // a second start of the persistence; sync drops the cached values, so they are read again
        Preferences root = new PersistencePreferences( new FilePersistenceFactory( null ).createInstance(), false );
        Preferences again = root.node( "job3/window" );
        again.sync();
        assertEquals( "main", again.get( "title", null ) );
        assertEquals( 640, again.getInt( "width", 0 ) );
        // childrenNames lists only the direct children of job3.
        assertArrayEquals( new String[] { "window" }, root.node( "job3" ).childrenNames() );
        root.node( "job3" ).removeNode();
        // Removing job3 also deletes the file of its child window.
        assertFalse( stored.exists() );

        // the default file persistence gives the Java preferences
        Preferences user = Persistence.getPreferences( true ).node( "inet-persistence-test" );
        assertTrue( user instanceof WrappedPeferences );
        user.put( "key", "value" );
        user.flush();
        // The value appears under Preferences.userRoot, so the wrapper writes into the Java
        // preferences themselves.
        assertEquals( "value", Preferences.userRoot().node( "inet-persistence-test" ).get( "key", null ) );
        // The test node is removed so the Java preferences keep nothing of this run.
        user.removeNode();
        assertFalse( Preferences.userRoot().nodeExists( "inet-persistence-test" ) );
    }
}
