package com.inet.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.ExpandableHttpSessionListener;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/**
 * The server start: core plugin, plugins folder, Jetty and the dispatching to the plugin servlets.
 */
public class ServerMainTest {

    @Test
    public void theStartedServerDispatchesToThePluginServlets() throws Exception {
        assertEquals( "200 /sample /x true", TestServer.request( "GET", "/sample/x", null ) );
    }

    @Test
    public void longestPrefixWinsAndAPathWithoutServletGetsTheErrorAnswer() throws Exception {
        assertEquals( "200 /sample/deep /y true", TestServer.request( "GET", "/sample/deep/y", null ) );
        assertEquals( "200 /sample/deep null true", TestServer.request( "GET", "/sample/deep", null ) );
        // a path spec matches whole path segments only
        assertEquals( "200 /sample /deeper true", TestServer.request( "GET", "/sample/deeper", null ) );
        String notFound = TestServer.request( "GET", "/samplex", null );
        assertTrue( notFound.startsWith( "404 " ) && notFound.contains( "java.io.FileNotFoundException: /samplex" )
                    && notFound.contains( "Powered by Acme Suite" ), notFound );
        assertEquals( "404 {\"errorCode\":404,\"message\":\"java.io.FileNotFoundException: /nothing\"}",
                      TestServer.request( "GET", "/nothing", "application/json" ) );
    }

    @Test
    public void sessionEventsReachTheListenersOfThePlugins() throws Exception {
        TestServer.request( "GET", "/sample/?session=1", null );
        boolean found = false;
        for( HttpSession session : ExpandableHttpSessionListener.getActiveSessions() ) {
            // set by the session listener of the websocket servlet
            found |= session.getAttribute( "eventCache" ) != null;
        }
        assertTrue( found );
    }
}
