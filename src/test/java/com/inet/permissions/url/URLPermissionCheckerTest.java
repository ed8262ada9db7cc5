package com.inet.permissions.url;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.permissions.AccessDeniedException;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The check of report locations against the configured repositories.
 */
public class URLPermissionCheckerTest {

    private Configuration config;

    @BeforeEach
    public void checkLocations() {
        System.setProperty( "clearreports.config", "User/inet-test" );
        config = ConfigurationManager.getInstance().getCurrent();
        config.put( ConfigKey.REPOSITORY_ENABLED.getKey(), "true" );
        config.put( ConfigKey.FILELOCATION_ENABLED.getKey(), "false" );
        config.put( ConfigKey.LOCALHOST_ENABLED.getKey(), "false" );
    }

    @AfterEach
    public void resetConfiguration() {
        for( ConfigKey key : new ConfigKey[] { ConfigKey.REPOSITORY_ENABLED, ConfigKey.FILELOCATION_ENABLED, ConfigKey.LOCALHOST_ENABLED, ConfigKey.REPOSITORY } ) {
            config.put( key.getKey(), null );
        }
        System.clearProperty( "clearreports.config" );
    }

    @Test
    public void aLocationOutsideTheRepositoriesIsDenied( @TempDir Path dir ) throws Exception {
        config.put( ConfigKey.REPOSITORY.getKey(), "http://reports.example.com/public/;file:" + dir );
        URLPermissionChecker.checkReportLocation( new URL( "http://reports.example.com/public/a.rpt" ) );
        URLPermissionChecker.checkReportLocation( new URL( "http://user:secret@reports.example.com/public/a.rpt" ) );
        URLPermissionChecker.checkReportLocation( new File( dir.toFile(), "sub/a.rpt" ).toURI().toURL() );
        assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new URL( "http://reports.example.com/private/a.rpt" ) ) );
        // a sibling folder whose name starts with the repository's, and a way out of the repository
        assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new File( dir + "2", "a.rpt" ).toURI().toURL() ) );
        assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new URL( "file:" + dir + "/../a.rpt" ) ) );
        // the entry of a jar counts as the jar itself
        assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new URL( "jar:file:/tmp/reports.jar!/a.rpt" ) ) );
        config.put( ConfigKey.FILELOCATION_ENABLED.getKey(), "true" );
        URLPermissionChecker.checkReportLocation( new URL( "jar:file:/tmp/reports.jar!/a.rpt" ) );
        // an empty list of repositories allows nothing
        config.put( ConfigKey.REPOSITORY.getKey(), "" );
        assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new URL( "http://reports.example.com/public/a.rpt" ) ) );
    }

    @Test
    public void theLocalHostInItsForms() throws Exception {
        for( String host : new String[] { "localhost", "LocalHost", "127.0.0.1", "0:0:0:0:0:0:0:1", InetAddress.getLocalHost().getHostName().toUpperCase() } ) {
            assertTrue( URLPermissionChecker.isLocalHost( host ), host );
        }
        assertFalse( URLPermissionChecker.isLocalHost( "" ) );
        assertFalse( URLPermissionChecker.isLocalHost( "reports.example.com" ) );
        assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new URL( "http://127.0.0.1:9000/a.rpt" ) ) );
        config.put( ConfigKey.LOCALHOST_ENABLED.getKey(), "true" );
        URLPermissionChecker.checkReportLocation( new URL( "http://127.0.0.1:9000/a.rpt" ) );
        assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( new URL( "http://reports.example.com/a.rpt" ) ) );
    }
}
