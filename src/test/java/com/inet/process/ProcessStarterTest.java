/*
 * Starts RestartMain in a separate JVM through ProcessStarter and checks the restart and the
 * shutdown. Before the start, the child option "-Dfoo=bar" is stored in the user preferences under
 * the config node that -Dclearreports.config names. The child appends one line per start to
 * out.txt and exits with 100 the first time, so two lines from different process ids are expected,
 * the second showing the arguments and foo=bar. Destroying the parent must also end the child, and
 * the log must hold the stop message. The preference node is cleared at the end.
 */
package com.inet.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The restartable child process.
 */
public class ProcessStarterTest {

    @Test
    public void theChildGetsTheOptionsIsRestartedWith100AndStopsWithTheParent( @TempDir Path dir ) throws Exception {
        // The separate JVM reads the child options from this node, so flush writes them out before
        // it starts.
        Preferences node = Preferences.userRoot().node( ConfigurationManager.PREFERENCES_PATH + "/inet-test-process" );
        node.put( "vm.arguments", "-Dfoo=bar" );
        node.flush();
        File out = dir.resolve( "out.txt" ).toFile();
        String classPath = System.getProperty( "java.class.path" ) + File.pathSeparator + codeSource( RestartMain.class ) + File.pathSeparator
                           + codeSource( ProcessStarter.class );
        // user.home and the preferences root are passed on, so the separate JVM reads the same
        // preferences this JVM wrote.
        Process parent = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", classPath,
                                             "-Duser.home=" + System.getProperty( "user.home" ),
                                             "-Djava.util.prefs.userRoot=" + System.getProperty( "java.util.prefs.userRoot", System.getProperty( "user.home" ) ),
                                             "-Dclearreports.config=User/inet-test-process", RestartMain.class.getName(), out.getPath(), "x" )
                        .redirectErrorStream( true ).redirectOutput( dir.resolve( "log.txt" ).toFile() ).start();
        try {
            List<String> lines = List.of();
            // Polls at most 200 times at 100 ms, about 20 seconds, until two lines are present.
            for( int i = 0; i < 200 && lines.size() < 2; i++ ) {
                Thread.sleep( 100 );
                lines = out.exists() ? Files.readAllLines( out.toPath() ) : List.of();
            }
            // The log is the failure message, so a failed start shows its output.
            assertEquals( 2, lines.size(), Files.readString( dir.resolve( "log.txt" ) ) );
            String[] first = lines.get( 0 ).split( " " );
            String[] second = lines.get( 1 ).split( " " );
            // After the process id, the line must read "<out> x bar": both arguments and foo set
            // from the stored options.
            assertEquals( out.getPath() + " x bar", lines.get( 1 ).substring( second[0].length() + 1 ) );
            // Different process ids show that the exit with 100 led to a new child process.
            assertNotEquals( first[0], second[0] );
            // The restarted child sleeps for 60 seconds, and the parent keeps running meanwhile.
            assertTrue( parent.isAlive() );

            parent.destroy();
            assertTrue( parent.waitFor( 30, TimeUnit.SECONDS ) );
            // The child may already be gone, and then ProcessHandle.of answers empty and the wait
            // is skipped.
            ProcessHandle child = ProcessHandle.of( Long.parseLong( second[0] ) ).orElse( null );
            if( child != null ) {
                child.onExit().get( 30, TimeUnit.SECONDS );
                assertFalse( child.isAlive() );
            }
            assertTrue( Files.readString( dir.resolve( "log.txt" ) ).contains( "Parent process terminated. Stopping myself!" ) );
        } finally {
            // destroyForcibly in finally ends the parent even after a failed assertion, and clear
            // removes the stored options.
            parent.destroyForcibly();
            node.clear();
        }
    }

    /**
     * The path is the folder or archive the class was loaded from.
     */
    private static String codeSource( Class<?> clazz ) throws Exception {
        return new File( clazz.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath();
    }
}
