package com.inet.http.websocket;

import com.inet.process.TestServer;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.util.HttpCookieStore;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;

/**
 * A client of the test server: a WebSocket connection that queues the events it receives, and the requests of the
 * polling clients.
 */
public class TestClient implements AutoCloseable {

    /**
     * One container serves all clients of the test run.
     */
    private static final WebSocketContainer CONTAINER = ContainerProvider.getWebSocketContainer();

    static {
        // each connection starts its own HTTP session
        ((ClientContainer)CONTAINER).getClient().setCookieStore( new HttpCookieStore.Empty() );
    }

    /**
     * Text and binary events both end up here as strings, in the order they arrive.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final Session session;

    /**
     * The session cookie that the handshake answer set.
     */
    String cookie;

    /**
     * Create a polling client.
     */
    TestClient() {
        // A polling client has no session: send and next cannot be used, and close does nothing.
        session = null;
    }

    /**
     * Connect to the test server.
     *
     * @param path the path and query
     * @param headers the headers of the handshake request, as name and value pairs
     * @throws Exception if the connection fails
     */
    public TestClient( String path, String... headers ) throws Exception {
        // The headers come in name and value pairs; an odd count fails at the missing value.
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator( new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest( Map<String, List<String>> requestHeaders ) {
                for( int i = 0; i < headers.length; i += 2 ) {
                    // A header given here replaces any header of the same name the container set.
                    requestHeaders.put( headers[i], Collections.singletonList( headers[i + 1] ) );
                }
            }

            @Override
            public void afterResponse( HandshakeResponse response ) {
                List<String> setCookie = response.getHeaders().get( "Set-Cookie" );
                // Only the first Set-Cookie is kept, cut to its name and value so that it can be
                // sent back as a Cookie header.
                cookie = setCookie == null ? null : setCookie.get( 0 ).split( ";" )[0];
            }
        } ).build();
        session = CONTAINER.connectToServer( new Endpoint() {
            @Override
            public void onOpen( Session session, EndpointConfig endpointConfig ) {
                session.addMessageHandler( new MessageHandler.Whole<ByteBuffer>() {
                    @Override
                    public void onMessage( ByteBuffer message ) {
                        // Binary events are decoded as UTF-8 so tests compare them like text
                        // events.
                        received.add( StandardCharsets.UTF_8.decode( message ).toString() );
                    }
                } );
                session.addMessageHandler( new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage( String message ) {
                        received.add( message );
                    }
                } );
            }
        }, config, new URI( "ws://127.0.0.1:" + TestServer.port() + path ) );
    }

    /**
     * Send an event and wait for the next event of the server.
     *
     * @param json the event
     * @return the received event or null
     * @throws Exception if sending fails
     */
    public String send( String json ) throws Exception {
        session.getBasicRemote().sendText( json );
        return next();
    }

    /**
     * Wait for the next event of the server.
     *
     * @return the received event or null
     * @throws InterruptedException if interrupted
     */
    public String next() throws InterruptedException {
        // Gives null if no event arrives within 5 seconds, so a missing answer fails an assertion
        // instead of hanging.
        return received.poll( 5, TimeUnit.SECONDS );
    }

    @Override
    public void close() throws Exception {
        if( session != null ) {
            session.close();
        }
    }

    /**
     * Send a request in the HTTP session of this client.
     *
     * @param path the path and query
     * @param body the body of a POST or null for a GET
     * @param headers the headers, as name and value pairs
     * @return the status code, a blank and the body
     * @throws Exception if the request fails
     */
    String request( String path, String body, String... headers ) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)new URL( "http://127.0.0.1:" + TestServer.port() + path ).openConnection();
        // Sending the cookie keeps the request in the same HTTP session as the handshake or
        // earlier requests.
        if( cookie != null ) {
            conn.setRequestProperty( "Cookie", cookie );
        }
        for( int i = 0; i < headers.length; i += 2 ) {
            conn.setRequestProperty( headers[i], headers[i + 1] );
        }
        if( body != null ) {
            // Writing a body turns the request into a POST.
            conn.setDoOutput( true );
            conn.setRequestProperty( "Content-Type", "application/json" );
            conn.getOutputStream().write( body.getBytes( StandardCharsets.UTF_8 ) );
        }
        int code = conn.getResponseCode();
        String setCookie = conn.getHeaderField( "Set-Cookie" );
        if( setCookie != null ) {
            // A new session cookie replaces the old one, so later requests follow the new session.
            cookie = setCookie.split( ";" )[0];
        }
        // From status 400 on the body is read from the error stream.
        byte[] answer = (code < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes();
        return code + " " + new String( answer, StandardCharsets.UTF_8 );
    }
}
