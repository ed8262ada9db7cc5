/*
 * Sends requests through TestServer to the shared server, which runs with the sample plugin. The
 * checks cover dispatching to the plugin servlets by path prefix, the client locale seen by a
 * servlet, and the 404 answer as an HTML page or as JSON depending on the Accept header. A second
 * server started in its own JVM on the port already in use must end with a non-zero exit and an
 * "Address already in use" log. Session events must reach the session listeners of the plugins.
 */
package com.inet.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.ExpandableHttpSessionListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server start: core plugin, plugins folder, Jetty and the dispatching to the plugin servlets.
 */
public class ServerMainTest {

    @Test
    public void theStartedServerDispatchesToThePluginServlets() throws Exception {
        // The answer holds the status, then the prefix the request matched and the rest of its
        // path.
        assertEquals( "200 /sample /x true", TestServer.request( "GET", "/sample/x", null ) );
    }

    @Test
    public void longestPrefixWinsAndAPathWithoutServletGetsTheErrorAnswer() throws Exception {
        assertEquals( "200 /sample/deep /y true", TestServer.request( "GET", "/sample/deep/y", null ) );
        // A request for exactly the mapped prefix leaves no rest, so the servlet reports null.
        assertEquals( "200 /sample/deep null true", TestServer.request( "GET", "/sample/deep", null ) );
        // a path spec matches whole path segments only
        assertEquals( "200 /sample /deeper true", TestServer.request( "GET", "/sample/deeper", null ) );
        // "/samplex" does not match "/sample", so no servlet takes it and the HTML error page
        // answers.
        String notFound = TestServer.request( "GET", "/samplex", null );
        assertTrue( notFound.startsWith( "404 " ) && notFound.contains( "java.io.FileNotFoundException: /samplex" )
                    && notFound.contains( "Powered by Acme Suite" ), notFound );
        // With Accept set to application/json, the same error comes back as a JSON object with the
        // code and the message.
        assertEquals( "404 {\"errorCode\":404,\"message\":\"java.io.FileNotFoundException: /nothing\"}",
                      TestServer.request( "GET", "/nothing", "application/json" ) );
    }

    @Test
    public void aPluginServletSeesTheClientLocaleOfItsRequest() throws Exception {
        // The locale given in the query is the one the servlet reports.
        assertEquals( "200 /sample /x true it_IT", TestServer.request( "GET", "/sample/x?locale=it_IT", null ) );
    }

    @Test
    public void aBusyPortEndsTheServerWithAnError( @TempDir Path dir ) throws Exception {
        // The second server gets the port of the running test server, so binding must fail, and
        // its plugins folder is the empty temporary folder.
        Process server = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
                                             "-Duser.home=" + System.getProperty( "user.home" ), "-Ddebug=true",
                                             "-Dserver.port=" + TestServer.port(), "-Dplugins.dir=" + dir, ServerMain.class.getName() )
                        .redirectErrorStream( true ).redirectOutput( dir.resolve( "log.txt" ).toFile() ).start();
        try {
            // waitFor answers false if the process is still running after 60 seconds.
            assertTrue( server.waitFor( 60, TimeUnit.SECONDS ), "the server still runs" );
            assertNotEquals( 0, server.exitValue() );
            assertTrue( Files.readString( dir.resolve( "log.txt" ) ).contains( "Address already in use" ) );
        } finally {
            server.destroyForcibly();
        }
    }

    @Test
    public void sessionEventsReachTheListenersOfThePlugins() throws Exception {
        // The request with session=1 is expected to leave a session among the active sessions.
        TestServer.request( "GET", "/sample/?session=1", null );
        boolean found = false;
        // One marked session is enough, since other tests can leave sessions of their own.
        for( HttpSession session : ExpandableHttpSessionListener.getActiveSessions() ) {
            // set by the session listener of the websocket servlet
            found |= session.getAttribute( "eventCache" ) != null;
        }
        assertTrue( found );
    }
}
