/*
 * Stand-in for the clamd virus-scanner daemon of ClamAV, as far as com.inet.virus.impl.ClamAVScannerImpl speaks to
 * it: Debian's clamd (ClamAV 0.104 and later) no longer has the STREAM command. On "STREAM" it answers
 * "PORT <n>", reads the content on that second socket up to its end and answers "stream: OK" or
 * "stream: <name> FOUND" by matching the bytes against the signatures read from a file; any other command is
 * answered "UNKNOWN COMMAND" as clamd does.
 */
package standin.clamd;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A clamd that speaks the STREAM command on the loopback address.
 * <p>
 * Settings (system properties): {@code clamd.port}, the port to listen on (default 3310, clamd's port; 0 takes
 * any free port), and {@code clamd.signatures}, the signature file (default: the resource
 * standin/clamd/signatures.txt). The signature file holds one signature a line, {@code Name:hexbytes}; empty
 * lines and lines starting with # are skipped.
 */
public class ClamdStandIn {

    /**
     * How long a connection may wait for a command or content, as clamd's ReadTimeout.
     */
    private static final int TIMEOUT_MILLIS = 120_000;

    private final ServerSocket server;

    private final Map<String, byte[]> signatures;

    private final ExecutorService connections = Executors.newCachedThreadPool( runnable -> {
        Thread thread = new Thread( runnable, "clamd-stand-in" );
        thread.setDaemon( true );
        return thread;
    } );

    private final Thread acceptor = new Thread( this::acceptAll, "clamd-stand-in" );

    private ClamdStandIn( ServerSocket server, Map<String, byte[]> signatures ) {
        this.server = server;
        this.signatures = signatures;
        acceptor.setDaemon( true );
    }

    /**
     * Starts listening on the loopback address with the signatures of the setting clamd.signatures.
     *
     * @param port the port, 0 for any free port
     * @return the running stand-in
     * @throws IOException if the signatures can not be read or the port can not be bound
     */
    public static ClamdStandIn start( int port ) throws IOException {
        String file = System.getProperty( "clamd.signatures" );
        Map<String, byte[]> signatures;
        try( InputStream in = file != null ? new FileInputStream( file ) : ClamdStandIn.class.getResourceAsStream( "signatures.txt" ) ) {
            signatures = readSignatures( in );
        }
        ClamdStandIn clamd = new ClamdStandIn( new ServerSocket( port, 50, InetAddress.getLoopbackAddress() ), signatures );
        clamd.acceptor.start();
        return clamd;
    }

    /**
     * @return the port listened on
     */
    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Stops listening. It returns when the port no longer takes connections.
     *
     * @throws IOException if the socket can not be closed
     */
    public void stop() throws IOException {
        server.close();
        try {
            // the socket stays open for connections until the accepting thread has left accept()
            acceptor.join();
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
        connections.shutdownNow();
    }

    private static Map<String, byte[]> readSignatures( InputStream in ) throws IOException {
        Map<String, byte[]> signatures = new LinkedHashMap<>();
        for( String line : new String( in.readAllBytes(), StandardCharsets.UTF_8 ).split( "\r?\n" ) ) {
            line = line.trim();
            if( line.isEmpty() || line.startsWith( "#" ) ) {
                continue;
            }
            int colon = line.lastIndexOf( ':' );
            String hex = line.substring( colon + 1 );
            byte[] bytes = new byte[hex.length() / 2];
            for( int i = 0; i < bytes.length; i++ ) {
                bytes[i] = (byte)Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
            }
            signatures.put( line.substring( 0, colon ), bytes );
        }
        return signatures;
    }

    private void acceptAll() {
        try {
            while( true ) {
                Socket socket = server.accept();
                connections.execute( () -> serve( socket ) );
            }
        } catch( SocketException e ) {
            // stopped
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    private void serve( Socket socket ) {
        try( Socket protocol = socket ) {
            protocol.setSoTimeout( TIMEOUT_MILLIS );
            OutputStream out = protocol.getOutputStream();
            String command = readLine( protocol.getInputStream() );
            // Every other command, PING included, is answered UNKNOWN COMMAND, whereas clamd
            // answers PING with PONG.
            if( !"STREAM".equals( command ) ) {
                out.write( "UNKNOWN COMMAND\n".getBytes( StandardCharsets.US_ASCII ) );
                return;
            }
            byte[] content;
            try( ServerSocket data = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
                data.setSoTimeout( TIMEOUT_MILLIS );
                out.write( ("PORT " + data.getLocalPort() + "\n").getBytes( StandardCharsets.US_ASCII ) );
                out.flush();
                try( Socket stream = data.accept() ) {
                    stream.setSoTimeout( TIMEOUT_MILLIS );
                    // The stream is read to its end with no size limit, whereas clamd cuts a
                    // stream off at its StreamMaxLength.
                    content = stream.getInputStream().readAllBytes();
                }
            }
            out.write( ("stream: " + verdict( content ) + "\n").getBytes( StandardCharsets.US_ASCII ) );
        } catch( IOException e ) {
            // the client went away or timed out, as clamd the connection is dropped
        }
    }

    /**
     * @return "OK" or "&lt;name&gt; FOUND" for the first signature found in the content
     */
    private String verdict( byte[] content ) {
        for( Map.Entry<String, byte[]> signature : signatures.entrySet() ) {
            if( indexOf( content, signature.getValue() ) >= 0 ) {
                return signature.getKey() + " FOUND";
            }
        }
        return "OK";
    }

    private static int indexOf( byte[] content, byte[] pattern ) {
        outer: for( int i = 0; i <= content.length - pattern.length; i++ ) {
            for( int j = 0; j < pattern.length; j++ ) {
                if( content[i + j] != pattern[j] ) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Reads a command line up to its newline; end of stream ends it too.
     */
    private static String readLine( InputStream in ) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for( int b = in.read(); b >= 0 && b != '\n'; b = in.read() ) {
            line.write( b );
        }
        return line.toString( StandardCharsets.US_ASCII );
    }

    /**
     * Starts the stand-in on the port of the setting clamd.port and keeps it running until the process is stopped.
     *
     * @param args not used
     * @throws IOException if the signatures can not be read or the port can not be bound
     * @throws InterruptedException if the waiting main thread is interrupted
     */
    public static void main( String[] args ) throws IOException, InterruptedException {
        ClamdStandIn clamd = start( Integer.getInteger( "clamd.port", 3310 ) );
        System.out.println( "clamd stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + clamd.getPort() );
        Thread.currentThread().join();
    }
}
