/*
 * Checks module loggers. A class name maps to a module logger, events pass through preparers on
 * the calling thread and reach appenders through a spooler thread until it is stopped, and levels
 * come from system properties. The file archiver rolls a full log file. The settings are system
 * properties, cleared after each test.
 */
package com.inet.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Module loggers, their levels, the spooler and the log file.
 */
public class LogManagerTest {

    @AfterEach
    public void clearSettings() {
        // Levels are read from these properties on each check, as the level test shows, so
        // leftovers would change other tests in the same JVM.
        System.clearProperty( "log.level" );
        System.clearProperty( "log.level.Inet Xyz" );
        System.clearProperty( "log.file" );
        System.clearProperty( "log.maxsize" );
    }

    @Test
    public void moduleEventsReachTheAppendersUntilTheSpoolerStops() throws Exception {
        // Classes under com.inet.xyz log to the module logger Inet Xyz, as the assertions below
        // confirm.
        System.setProperty( "log.level.Inet Xyz", "info" );
        List<LoggingEvent> events = new CopyOnWriteArrayList<>();
        // Appenders see the events of every logger, so only this module's are kept. The list is
        // copy-on-write because the spooler thread adds while the test thread reads.
        LoggingAppender appender = event -> {
            if( event.getLoggerName().equals( "Inet Xyz" ) ) {
                events.add( event );
            }
        };
        LogManager.addLoggingAppender( appender );
        try {
            Logger logger = LogManager.getLogger( "com.inet.xyz.Foo" );
            // At level info the debug message is dropped while info and status pass, which gives
            // the two expected events.
            logger.debug( "hidden" );
            logger.info( "shown" );
            logger.status( "started" );
            // Events arrive through the spooler thread, so the test waits up to 100 × 20 ms.
            for( int i = 0; i < 100 && events.size() < 2; i++ ) {
                Thread.sleep( 20 );
            }
            assertEquals( 2, events.size() );
            assertEquals( "Inet Xyz", events.get( 0 ).getLoggerName() );
            assertEquals( LogLevel.INFO, events.get( 0 ).getLevel() );
            assertEquals( "shown", events.get( 0 ).getMessage() );
            assertEquals( LogLevel.STATUS, events.get( 1 ).getLevel() );

            // the background start of the log system is done once the config logger is a module logger
            for( int i = 0; i < 100 && !(LogManager.getConfigLogger() instanceof DefaultLogger); i++ ) {
                Thread.sleep( 20 );
            }
            Thread.sleep( 50 );
            LogManager.stopSpooler();
            assertFalse( Thread.getAllStackTraces().keySet().stream().anyMatch( t -> t.getName().equals( "Logging Spooler" ) && t.isAlive() ) );
        } finally {
            // Removed in any case, otherwise it would keep collecting events during later tests.
            LogManager.removeLoggingAppender( appender );
        }
    }

    @Test
    public void aPreparerRemovedWhileAnEventIsPreparedLeavesTheOthersCalled() {
        List<Object> seen = new CopyOnWriteArrayList<>();
        // A one-element array lets the lambda refer to itself, which a local variable cannot do
        // while it is being initialized.
        LoggingAppender[] once = new LoggingAppender[1];
        once[0] = event -> LogManager.removeLoggingPreparer( once[0] );
        LoggingAppender next = event -> seen.add( event.getMessage() );
        LogManager.addLoggingPreparer( once[0] );
        LogManager.addLoggingPreparer( next );
        try {
            // No waiting is needed: preparers have run when the call returns. next is still
            // reached although the first preparer removed itself while being called.
            LogManager.getLogger( "com.inet.prepared.Baz" ).error( "prepared" );
            assertTrue( seen.contains( "prepared" ) );
        } finally {
            LogManager.removeLoggingPreparer( next );
        }
    }

    @Test
    public void levelOfTheModuleElseTheGlobalLevelElseWarning() {
        Logger logger = LogManager.getLogger( "com.inet.xyz.Bar" );
        // Without any property only error and warning are on, so the default level is warning.
        assertArrayEquals( new boolean[] { true, true, false, false }, levels( logger ) );
        System.setProperty( "log.level", "DEBUG" );
        assertArrayEquals( new boolean[] { true, true, true, true }, levels( logger ) );
        System.setProperty( "log.level.Inet Xyz", "error" );
        // A module level overrides the global DEBUG.
        assertArrayEquals( new boolean[] { true, false, false, false }, levels( logger ) );
        System.setProperty( "log.level.Inet Xyz", "nonsense" );
        // An unknown module level falls back to warning, not to the global DEBUG.
        assertArrayEquals( new boolean[] { true, true, false, false }, levels( logger ) );
    }

    private static boolean[] levels( Logger logger ) {
        return new boolean[] { logger.isError(), logger.isWarning(), logger.isInfo(), logger.isDebug() };
    }

    @Test
    public void fullLogFileIsArchivedAndANewOneStarted( @TempDir Path dir ) throws Exception {
        File log = dir.resolve( "logs/server.log" ).toFile();
        System.setProperty( "log.file", log.getPath() );
        // Two messages of 600 × 1024 ASCII characters make 1,228,800 bytes, more than the
        // 1,048,576 that the length check below expects a limit of 1 to allow.
        System.setProperty( "log.maxsize", "1" );
        char[] text = new char[600 * 1024];
        Arrays.fill( text, 'x' );
        LogFileArchiver archiver = new LogFileArchiver();
        archiver.append( new LoggingEvent( "Test", null, LogLevel.ERROR, new String( text ), null ) );
        assertEquals( 1, dir.resolve( "logs" ).toFile().list().length );
        // The second event still goes into server.log, which then exceeds the limit. It is renamed
        // to server-<8 digits>-<6 digits>.log, and no new server.log exists until the next event.
        archiver.append( new LoggingEvent( "Test", null, LogLevel.ERROR, new String( text ), null ) );
        File[] files = dir.resolve( "logs" ).toFile().listFiles();
        assertEquals( 1, files.length );
        assertTrue( files[0].getName().matches( "server-\\d{8}-\\d{6}\\.log" ), files[0].getName() );
        assertTrue( files[0].length() > 1024 * 1024 );

        archiver.append( new LoggingEvent( "Test", null, LogLevel.WARNING, "next", "req1" ) );
        String content = new String( Files.readAllBytes( log.toPath() ), "UTF-8" );
        // The new file starts with a byte order mark. Its one line holds the time in brackets, the
        // level, the logger name, the last constructor argument in parentheses, and the message.
        assertTrue( content.matches( "(?s)\uFEFF\\[[-0-9 :.]+\\] WARNING Test \\(req1\\): next\\R" ), content );
    }
}
