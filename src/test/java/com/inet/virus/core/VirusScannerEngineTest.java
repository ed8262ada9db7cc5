/*
 * Tests that VirusScannerEngine builds its scanner provider from settings XML read from a stream,
 * from a file path or from the class path. It also checks that VirusScannerFactory hands out one
 * shared scanner, and that missing, malformed or empty settings and an unknown provider class each
 * give the expected exception or a null provider.
 */
package com.inet.virus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.virus.impl.ClamAVScannerImpl;
import com.inet.virus.impl.ClamAVScannerImplTest;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.clamd.ClamdStandIn;

/**
 * Loading the scanner from the virus settings.
 */
public class VirusScannerEngineTest {

    /**
     * JUnit fills this with a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Builds settings with a single clamav scanner at localhost, the given port and a timeout of
     * 10, so a port of 3310 yields port="3310".
     */
    private static String settings(int port) {
        return "<virus-config>\n  <scanner name=\"clamav\" provider=\"com.inet.virus.impl.ClamAVScannerImpl\" host=\"localhost\" port=\""
                        + port + "\" timeout=\"10\"/>\n</virus-config>\n";
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadScannerFromSettings() throws Exception {
        // The test reads the server's actual port back with getPort instead of fixing one.
        ClamdStandIn clamd = ClamdStandIn.start(0);
        try {
            VirusScannerEngine engine = new VirusScannerEngine();
            engine.init(stream(settings(clamd.getPort())));
            assertEquals("stream: Eicar-Test-Signature FOUND", engine.getProvider().performScan(ClamAVScannerImplTest.EICAR));

            // The same settings, written to a file and loaded by path, must reach the same server.
            Path file = Files.writeString(dir.resolve("virus-scanner-provider.xml"), settings(clamd.getPort()));
            engine = new VirusScannerEngine();
            engine.init(file.toString());
            assertEquals("stream: OK", engine.getProvider().performScan("hello".getBytes(StandardCharsets.UTF_8)));

            // META-INF/virus-scanner-provider.xml names clamd on localhost:3310
            engine = new VirusScannerEngine();
            engine.init();
            // Only the provider type is checked, so nothing has to listen on port 3310.
            assertInstanceOf(ClamAVScannerImpl.class, engine.getProvider());
            VirusScanner scanner = VirusScannerFactory.getInstance().getScanner();
            assertInstanceOf(ClamAVScannerImpl.class, scanner);
            // A second call must return the identical scanner instance.
            assertSame(scanner, VirusScannerFactory.getInstance().getScanner());
        } finally {
            clamd.stop();
        }
    }

    @Test
    public void missingSettings() throws Exception {
        VirusScannerEngine engine = new VirusScannerEngine();
        // A missing file surfaces as a VirusException whose cause is the FileNotFoundException.
        VirusException missing = assertThrows(VirusException.class, () -> engine.init(dir.resolve("none.xml").toString()));
        assertInstanceOf(FileNotFoundException.class, missing.getCause());
        // An unclosed root element is malformed XML and must also be rejected.
        assertThrows(VirusException.class, () -> engine.init(stream("<virus-config>")));

        // An empty config element is accepted and leaves the engine without a provider.
        engine.init(stream("<virus-config/>"));
        assertNull(engine.getProvider());
        // Only the provider class name changes, to com.inet.virus.impl.NoScanner, and loading it
        // must fail.
        assertThrows(VirusException.class, () -> engine.init(stream(settings(0).replace("ClamAVScannerImpl", "NoScanner"))));
    }
}
