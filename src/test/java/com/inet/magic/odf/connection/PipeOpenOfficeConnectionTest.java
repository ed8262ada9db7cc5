/*
 * Checks PipeOpenOfficeConnection against the office process that OfficeProcess.Resolver provides,
 * and against a pipe name that no process listens on.
 */
package com.inet.magic.odf.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Connecting to and disconnecting from the office process over its pipe.
 */
@ExtendWith(OfficeProcess.Resolver.class)
public class PipeOpenOfficeConnectionTest {

    @Test
    public void connectsAndDisconnects(OfficeProcess office) throws Exception {
        // The pipe name comes from the shared process, which is started on first use.
        PipeOpenOfficeConnection connection = new PipeOpenOfficeConnection(office.getPipeName());
        connection.connect();
        assertTrue(connection.isConnected());
        assertNotNull(connection.getDesktop());
        assertNotNull(connection.getFileContentProvider());
        connection.disconnect();
        // disconnect resets isConnected.
        assertFalse(connection.isConnected());
    }

    @Test
    public void connectFailsWhenNoProcessListens() {
        // Adding the pid keeps the name apart from the shared process's pipe, so nothing listens
        // on it.
        PipeOpenOfficeConnection connection = new PipeOpenOfficeConnection("magic-test-none-" + ProcessHandle.current().pid());
        ConnectException e = assertThrows(ConnectException.class, connection::connect);
        // The failure message holds the pipe part of the connection string with the name.
        assertTrue(e.getMessage().contains("pipe,name=magic-test-none-"), e.getMessage());
        // A failed connect leaves the connection unconnected.
        assertFalse(connection.isConnected());
    }
}
