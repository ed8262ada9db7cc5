package com.inet.process;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The main of {@link ProcessStarterTest}: the child notes its process id, arguments and the property "foo" in the file
 * of the first argument, exits with 100 the first time and then runs until it is stopped.
 */
public class RestartMain {

    public static void main( String[] args ) throws Exception {
        // A true result means this process acted as the parent, so only the child goes on below.
        if( ProcessStarter.start( RestartMain.class, args, null ) ) {
            return;
        }
        File out = new File( args[0] );
        // The file does not exist yet on the first run, so only the first run exits with 100 and
        // is restarted.
        boolean first = !out.exists();
        String line = ProcessHandle.current().pid() + " " + String.join( " ", args ) + " " + System.getProperty( "foo" ) + "\n";
        Files.write( out.toPath(), line.getBytes( StandardCharsets.UTF_8 ), StandardOpenOption.CREATE, StandardOpenOption.APPEND );
        if( first ) {
            System.exit( 100 );
        }
        // This keeps the restarted child alive until stopping the parent ends it.
        Thread.sleep( 60000 );
    }
}
