/*
 * Starts clamd through ClamdStandIn and then a JBossHost, scans messages through the
 * MDBVirusScannerSL bean found in JNDI, and reads the outcome from the metadata bean. Plain text
 * is expected to be marked clean and the EICAR bytes infected, each with clamd's reply as the
 * description. After clamd stops, a rescan of msg-1 must record an error status.
 */
package com.inet.virus.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.virus.core.VirusScannerFactory;
import com.inet.virus.impl.ClamAVScannerImplTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

import standin.clamd.ClamdStandIn;
import standin.jboss.JBossHost;

/**
 * Scanning messages through the beans the host deploys.
 */
public class VirusScannerHostTest {

    @Test
    public void scanMessagesThroughTheQueue() throws Exception {
        ClamdStandIn clamd = ClamdStandIn.start(0);
        // the settings name clamd on localhost:3310; the scanner they made is pointed at the stand-in's free port
        VirusScannerFactory.getInstance().getScanner().setPort(clamd.getPort());
        JBossHost host = JBossHost.start();
        try {
            InitialContext jndi = new InitialContext();
            MDBVirusScannerSL scanner = (MDBVirusScannerSL)jndi.lookup("MDBVirusScannerSLBean/local");
            VirusScannerMetadataSLBean metadata = (VirusScannerMetadataSLBean)jndi.lookup("VirusScannerMetadataSLBean/local");

            // scan accepts either a byte array or a stream. The results can be read only after
            // drain has processed the queued work.
            scanner.scan("msg-1", "Dear Anna, the figures are attached.".getBytes(StandardCharsets.UTF_8));
            scanner.scan("msg-2", new ByteArrayInputStream(ClamAVScannerImplTest.EICAR));
            host.drain();
            assertEquals(VirusScannerSLBean.STATUS_CLEAN, metadata.getStatus("msg-1"));
            assertEquals("stream: OK", metadata.getDescription("msg-1"));
            assertEquals(VirusScannerSLBean.STATUS_INFECTED, metadata.getStatus("msg-2"));
            assertEquals("stream: Eicar-Test-Signature FOUND", metadata.getDescription("msg-2"));

            // With clamd stopped, the next scan cannot reach it, and the same message ID then
            // carries the error status instead of its earlier clean one.
            clamd.stop();
            scanner.scan("msg-1", "again".getBytes(StandardCharsets.UTF_8));
            host.drain();
            assertEquals(VirusScannerSLBean.STATUS_ERROR, metadata.getStatus("msg-1"));
            assertEquals("Error while requesting protocol channel", metadata.getDescription("msg-1"));
        } finally {
            host.stop();
            // clamd.stop runs again here so that clamd is stopped even when an assertion fails
            // before the earlier stop.
            clamd.stop();
        }
    }
}
