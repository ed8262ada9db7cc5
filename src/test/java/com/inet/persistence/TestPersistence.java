package com.inet.persistence;

import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Points the persistence of the test run at a temporary folder, the home folder whose ".i-net software" the file
 * persistence uses when no folder is configured, and sets the core plugin id as loading the core plugin does, before
 * the persistence is first created.
 */
public class TestPersistence {

    private static Path folder;

    /**
     * Get the persistence of the test run.
     *
     * @return the persistence
     * @throws Exception if the setup fails
     */
    public static synchronized Persistence get() throws Exception {
        if( folder == null ) {
            folder = Files.createTempDirectory( "inet-persistence" );
            Runtime.getRuntime().addShutdownHook( new Thread( () -> {
                try( Stream<Path> files = Files.walk( folder ) ) {
                    files.sorted( Comparator.reverseOrder() ).forEach( file -> file.toFile().delete() );
                } catch( IOException ex ) {
                    // left for the system to clean up
                }
            } ) );
            // the Java preferences stay in the home of the test run, whenever they are first used
            System.setProperty( "java.util.prefs.userRoot", System.getProperty( "java.util.prefs.userRoot", System.getProperty( "user.home" ) ) );
            System.setProperty( "user.home", folder.toString() );
            if( ServerPluginManager.getInstance().getCorePluginId() == null ) {
                Field id = ServerPluginManager.class.getDeclaredField( "corePluginId" );
                id.setAccessible( true );
                id.set( ServerPluginManager.getInstance(), "inetcore" );
            }
        }
        return Persistence.getInstance();
    }

    /**
     * The folder of the persistence.
     *
     * @return the folder
     * @throws Exception if the setup fails
     */
    public static File folder() throws Exception {
        return ((FilePersistence)get()).getPersistenceFolder().toFile();
    }
}
