/*
 * Tests ClamAVScannerImpl against clamd servers on loopback. A full server answers the byte array,
 * stream, File and path scans, while one-shot servers from clamd(String) send a fixed reply so
 * that each failure the scanner reports can be provoked. Each failure test checks the exact
 * VirusException message.
 */
package com.inet.virus.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.virus.core.VirusException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.clamd.ClamdStandIn;

/**
 * Scanning through clamd's STREAM command, and the replies the scanner can not use.
 */
public class ClamAVScannerImplTest {

    /**
     * The EICAR anti-virus test file.
     */
    public static final byte[] EICAR = HexFormat.of().parseHex("58354f2150254041505b345c505a58353428505e2937434329377d2445494341522d5354414e444152442d414e544956495255532d544553542d46494c452124482b482a");

    @TempDir
    Path dir;

    /**
     * Each test scanner targets localhost at the port the test supplies, with a timeout of 10.
     */
    private static ClamAVScannerImpl scanner(int port) {
        ClamAVScannerImpl scanner = new ClamAVScannerImpl();
        scanner.setHost("localhost");
        scanner.setPort(port);
        scanner.setTimeout(10);
        return scanner;
    }

    @Test
    public void scanBytesStreamFileAndPath() throws Exception {
        ClamdStandIn clamd = ClamdStandIn.start(0);
        try {
            ClamAVScannerImpl scanner = scanner(clamd.getPort());
            File clean = Files.write(dir.resolve("letter.txt"), "Dear Anna, the figures are attached.".getBytes(StandardCharsets.UTF_8)).toFile();
            // The infected file holds the EICAR bytes, so scanning the file must report the same
            // signature as scanning those bytes from memory.
            File infected = Files.write(dir.resolve("eicar.com"), EICAR).toFile();

            // The four calls cover a byte array, an input stream, a File and a path string, and
            // each expects a reply starting with "stream: ".
            assertEquals("stream: OK", scanner.performScan("hello".getBytes(StandardCharsets.UTF_8)));
            assertEquals("stream: Eicar-Test-Signature FOUND", scanner.performScan(new ByteArrayInputStream(EICAR)));
            assertEquals("stream: Eicar-Test-Signature FOUND", scanner.performScan(infected));
            assertEquals("stream: OK", scanner.performScan(clean.getPath()));
        } finally {
            clamd.stop();
        }
    }

    /**
     * A clamd on loopback that serves one connection: it reads the command, writes the reply (where "&lt;port&gt;"
     * is its data port), reads the data if the reply is a bare port line, and closes.
     */
    private static int clamd(String reply) throws IOException {
        // A backlog of 1 and port 0 on loopback let the system pick a free port; the socket is
        // bound before the thread starts, so the returned port already accepts connections.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // The data server is opened before the reply is written because its port replaces
            // "<port>" in that reply; try-with-resources closes all three sockets when the thread
            // ends, which is how every scenario ends the connection.
            try (ServerSocket listening = server; Socket socket = server.accept(); ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // Discards the command up to its newline without checking what was sent.
                while (socket.getInputStream().read() != '\n') {
                }
                // For "PORT <port>\n" and a data port of 40123, this writes "PORT 40123\n"; any
                // other reply goes out unchanged.
                socket.getOutputStream().write(reply.replace("<port>", String.valueOf(data.getLocalPort())).getBytes(StandardCharsets.US_ASCII));
                // Only the well-formed port line makes the server accept the data connection; it
                // reads until the scanner closes its side, then closes without sending a verdict.
                if (reply.equals("PORT <port>\n")) {
                    try (Socket stream = data.accept()) {
                        stream.getInputStream().readAllBytes();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the scanner never connects and
        // accept keeps blocking.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /**
     * Bounds the test in case the scanner waits on a server that never answers.
     */
    @Test
    @Timeout(60)
    public void repliesTheScannerCanNotUse() throws Exception {
        byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
        // a clamd from ClamAV 0.104 on has no STREAM command
        assertEquals("Could not understaind the server port to connect to in response: UNKNOWN COMMAND",
                        assertThrows(VirusException.class, () -> scanner(clamd("UNKNOWN COMMAND\n")).performScan(content)).getMessage());
        assertEquals("Could not find data port, server's response is ERROR",
                        assertThrows(VirusException.class, () -> scanner(clamd("ERROR\n")).performScan(content)).getMessage());
        // clamd closes before the port line, or after the data without a verdict
        assertEquals("Connection closed while requesting protocol channel",
                        assertThrows(VirusException.class, () -> scanner(clamd("PORT")).performScan(content)).getMessage());
        // The server reads all the data and then closes, so no verdict line ever arrives.
        assertEquals("Connection closed while waiting for clamd response",
                        assertThrows(VirusException.class, () -> scanner(clamd("PORT <port>\n")).performScan(content)).getMessage());

        int closed;
        // Binding a socket and closing it at once gives a loopback port that nothing listens on,
        // so the connection fails before any protocol exchange.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = free.getLocalPort();
        }
        assertEquals("Error while requesting protocol channel",
                        assertThrows(VirusException.class, () -> scanner(closed).performScan(content)).getMessage());
    }
}
