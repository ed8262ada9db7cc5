/*
 * Checks that user agent strings map to the expected browser and operating system constants, that
 * display names fall back to the base texts when the bundle has no texts for the locale, and that
 * the checks for the running system agree with the JVM's "os.name" property.
 */
package com.inet.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.core.OS;

/**
 * Telling the browser and the operating system from a user agent.
 */
public class BrowserTest {

    private static final String CHROME_ANDROID = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /**
     * Besides "Edg" this agent also carries Chrome and Safari tokens, yet Edge is the expected
     * browser.
     */
    private static final String EDGE_WINDOWS   = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36 Edg/120.0";

    /**
     * The agent contains "like Mac OS X", but the expected system is iPhone, not Mac.
     */
    private static final String SAFARI_IPHONE  = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";

    @Test
    public void userAgentsGiveBrowserAndSystem() {
        assertEquals( Browser.Chrome, Browser.parseBrowser( CHROME_ANDROID ) );
        assertEquals( OS.Android, OS.parseOS( CHROME_ANDROID ) );
        assertEquals( Browser.Edge, Browser.parseBrowser( EDGE_WINDOWS ) );
        assertEquals( OS.Windows, OS.parseOS( EDGE_WINDOWS ) );
        assertEquals( Browser.Safari, Browser.parseBrowser( SAFARI_IPHONE ) );
        assertEquals( OS.iPhone, OS.parseOS( SAFARI_IPHONE ) );
        // Chrome and Safari tokens are present too; the "OPR" token makes the expected result
        // Opera.
        assertEquals( Browser.Opera, Browser.parseBrowser( "Mozilla/5.0 Chrome/120.0 Safari/537.36 OPR/106.0" ) );
        // A null agent gives Unknown rather than an exception.
        assertEquals( Browser.Unknown, Browser.parseBrowser( null ) );
        assertEquals( OS.Unknown, OS.parseOS( "curl/8.0" ) );
    }

    @Test
    public void translatedNamesAndThisMachine() {
        // the bundle has no Japanese texts: the base texts are used
        ClientLocale.setThreadLocale( Locale.JAPANESE );
        try {
            assertEquals( "Microsoft Edge", Browser.parseBrowser( EDGE_WINDOWS ).getDisplayName() );
            assertEquals( "Internet Explorer", Browser.IE.getDisplayName() );
            assertEquals( "iPhone", OS.parseOS( SAFARI_IPHONE ).getDisplayName() );
            assertEquals( "Unknown", OS.Unknown.getDisplayName() );
        } finally {
            // Reset in finally so that a failed assertion does not leave the Japanese locale on
            // this thread for later tests.
            ClientLocale.setThreadLocale( (Locale)null );
        }
        // The expectations follow the machine the test runs on: each flag must be true just when
        // the lowercased "os.name" contains its word.
        String osName = System.getProperty( "os.name" ).toLowerCase();
        assertEquals( osName.contains( "windows" ), OS.isWindows() );
        assertEquals( osName.contains( "mac" ), OS.isMac() );
        assertEquals( osName.contains( "linux" ), OS.isLinux() );
    }
}
