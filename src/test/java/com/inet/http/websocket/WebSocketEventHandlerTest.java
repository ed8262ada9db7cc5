/*
 * Drives the running test server through WebSocket clients and polling requests and checks the
 * events that come back: answers to registered events, error events, events pushed to a user or a
 * polling ID, events kept in the HTTP session for the next poll, and the locale, client address
 * and login that an event sees. All tests share the singleton handler, so each uses its own
 * polling IDs. The helpers connection and waitForClose poll the handler until the server has
 * opened or closed a connection, because that happens asynchronously to the client.
 */
package com.inet.http.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.TestUsers;
import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The events of the WebSocket and polling clients of the running server, sent by the events registered by the sample
 * plugin (sample.SamplePlugin) and pushed through the {@link WebSocketEventHandler}.
 */
public class WebSocketEventHandlerTest {

    private static final String PONG = "{\"event\":\"pong\",\"data\":null}";

    private static final String AUTHENTICATION_REQUIRED = "{\"event\":\"authenticationrequired\",\"data\":null}";

    /**
     * The singleton is shared by every test, so its listeners and connections are visible across
     * tests.
     */
    private final WebSocketEventHandler handler = WebSocketEventHandler.getInstance();

    @Test
    public void theRegisteredEventAnswersAndTheListenersHearTheConnection() throws Exception {
        // A thread-safe list, because the listener can be called outside the test thread.
        List<String> heard = new CopyOnWriteArrayList<>();
        handler.addConnectionListener( new WebSocketConnectionListener() {
            @Override
            public void connectionOpened( String pollingID ) {
                heard.add( "opened " + pollingID );
            }

            @Override
            public void connectionClosed( String pollingID ) {
                heard.add( "closed " + pollingID );
            }
        } );
        try( TestClient client = new TestClient( "/websocket?id=ws1" ) ) {
            assertEquals( PONG, client.send( "{\"event\":\"ping\"}" ) );
            // the data is read as the payload type of the event, List<Integer>
            assertEquals( "{\"event\":\"sum\",\"data\":6}", client.send( "{\"event\":\"sum\",\"data\":[1,2,3]}" ) );
            assertEquals( AUTHENTICATION_REQUIRED, client.send( "{\"event\":\"secret\"}" ) );
        }
        // The close reaches the server asynchronously; without this wait "closed ws1" might not
        // have been heard yet.
        waitForClose( "ws1" );
        // The listener stays registered on the shared handler and also hears the connections of
        // other tests, so only the entries for ws1 are compared.
        heard.removeIf( entry -> !entry.endsWith( " ws1" ) );
        assertEquals( List.of( "opened ws1", "closed ws1" ), heard );
    }

    @Test
    public void pollingCarriesTheSameEvents() throws Exception {
        TestClient client = new TestClient();
        // The answer is the status code, a blank and a JSON array of the events, here the single
        // pong.
        assertEquals( "200 [" + PONG + "]", client.request( "/websocket/poll1/polling_sendevent", "{\"event\":\"ping\"}" ) );
        // events for the polling connection wait in the session for the next poll
        handler.getConnection( "poll1" ).sendEvent( "news", "x" );
        assertEquals( "200 [{\"event\":\"news\",\"data\":\"x\"}]", client.request( "/websocket/poll1/polling_getevents", null ) );
        // The previous poll drained the queue, so the next one gets an empty array.
        assertEquals( "200 []", client.request( "/websocket/poll1/polling_getevents", null ) );
        // so do the events of a connection made with the polling constructor, also when they are logged
        System.setProperty( "log.level.Webserver", "info" );
        try {
            // A second connection object on the same HTTP session and polling ID; its event lands
            // in the same queue that the next poll reads.
            new WebsocketConnection( handler.getConnection( "poll1" ).getHttpSession(), "poll1" ).sendEvent( "more", 1 );
        } finally {
            System.clearProperty( "log.level.Webserver" );
        }
        assertEquals( "200 [{\"event\":\"more\",\"data\":1}]", client.request( "/websocket/poll1/polling_getevents", null ) );
    }

    @Test
    public void pushReachesEachConnectionOfTheUser() throws Exception {
        // A fresh user ID, so no connection from another test belongs to this user.
        GUID user = GUID.generateNew();
        LoginProcessor login = new LoginProcessor() {
            @Override
            public GUID getUserAccountID() {
                return user;
            }
        };
        try( TestClient first = new TestClient( "/websocket?id=push1" ); TestClient second = new TestClient( "/websocket?id=push2" );
                        TestClient notLoggedIn = new TestClient( "/websocket?id=push3" ) ) {
            // A login is simulated by putting the processor into the active HTTP session of each
            // connection; connection() first waits until the server has opened it.
            LoginManager.setLoginProcessor( connection( "push1" ).getActiveHttpSession(), login );
            LoginManager.setLoginProcessor( connection( "push2" ).getActiveHttpSession(), login );
            // Only waits until push3 is open, so the count below shows that a connection without
            // login is not counted.
            connection( "push3" );
            assertEquals( 2, handler.getConnectionsForUser( user ).size() );
            assertTrue( handler.getAllConnectedUserIDs().contains( user ) );

            // the event is made in the scope of the user
            handler.sendEvent( user, () -> new WebSocketEventData( "hello", LoginProcessor.getCurrent() == login ) );
            // true shows that the supplier ran with this user's login processor as the current
            // one.
            assertEquals( "{\"event\":\"hello\",\"data\":true}", first.next() );
            assertEquals( "{\"event\":\"hello\",\"data\":true}", second.next() );
            // After sending, the test thread has no current login again.
            assertNull( LoginProcessor.getCurrent() );

            handler.sendEvent( "push2", () -> new WebSocketEventData( "only", 2 ) );
            assertEquals( "{\"event\":\"only\",\"data\":2}", second.next() );
            // a connection without login gets no pushed events
            handler.sendEvent( "push3", () -> new WebSocketEventData( "only", 3 ) );
            // Had the "only" event reached push3, it would arrive before the pong; getting the
            // pong first shows nothing was pushed.
            assertEquals( PONG, notLoggedIn.send( "{\"event\":\"ping\"}" ) );
            // a connection whose session has ended is not the user's
            connection( "push1" ).getActiveHttpSession().invalidate();
            // Once push1's session is invalidated, push2 is the user's only connection.
            assertEquals( List.of( connection( "push2" ) ), handler.getConnectionsForUser( user ) );
        }
    }

    @Test
    public void malformedAndUnknownEventsGiveTheErrorEvent() throws Exception {
        try( TestClient client = new TestClient( "/websocket?id=err1" ) ) {
            // Unparsable text is answered with an error event instead of closing the connection.
            assertTrue( client.send( "no json" ).startsWith( "{\"event\":\"error\",\"data\":" ) );
            assertEquals( "{\"event\":\"error\",\"data\":\"No event handler found for websocket event 'nosuch'.\"}",
                          client.send( "{\"event\":\"nosuch\"}" ) );
            // data that is not of the payload type of the event
            assertTrue( client.send( "{\"event\":\"sum\",\"data\":{\"a\":true}}" ).startsWith( "{\"event\":\"error\",\"data\":" ) );
            // The connection still answers after the three errors.
            assertEquals( PONG, client.send( "{\"event\":\"ping\"}" ) );
        }
        // On the polling path an unknown event yields an HTTP 500 with an HTML error page rather
        // than an error event.
        assertTrue( new TestClient().request( "/websocket/err2/nothing", null ).startsWith( "500 <html><head><title>No handler for event 'nothing'" ) );
    }

    @Test
    public void eventsForAClosedConnectionWaitForTheNextPoll() throws Exception {
        // Not in try-with-resources, because the client is closed by hand and then still used for
        // a polling request.
        TestClient client = new TestClient( "/websocket?id=gone1" );
        WebsocketConnection connection = connection( "gone1" );
        client.close();
        waitForClose( "gone1" );
        connection.sendEvent( "late", "x" );
        // The cookie set by the handshake answer puts this request into the same HTTP session as
        // the closed connection.
        assertEquals( "200 [{\"event\":\"late\",\"data\":\"x\"}]", client.request( "/websocket/gone1/polling_getevents", null ) );
    }

    @Test
    public void theLocaleAndTheAddressOfTheClientComeWithTheRequest() throws Exception {
        try( TestClient client = new TestClient( "/websocket?id=client1", "Accept-Language", "de-DE", "X-Forwarded-For", "10.1.2.3" ) ) {
            // The data shows the locale from Accept-Language and the forwarded address, which is
            // accepted because the test client connects from 127.0.0.1.
            assertEquals( "{\"event\":\"client\",\"data\":\"de_DE 10.1.2.3 true\"}", client.send( "{\"event\":\"client\"}" ) );
        }
        try( TestClient client = new TestClient( "/websocket?id=client2&currentlocale=fr", "Accept-Language", "de-DE" ) ) {
            // The currentlocale parameter overrides the Accept-Language header.
            assertTrue( client.send( "{\"event\":\"client\"}" ).startsWith( "{\"event\":\"client\",\"data\":\"fr " ) );
        }
        // the forwarding header counts only from a proxy on this host, which appended the last address
        assertEquals( "192.0.2.7", remoteAddr( "192.0.2.7", "10.1.2.3" ) );
        assertEquals( "10.1.2.3", remoteAddr( "127.0.0.1", "10.9.9.9, 10.1.2.3" ) );
    }

    /**
     * The client address that the session store takes from a request of a peer with a forwarding header.
     */
    private static String remoteAddr( String peer, String forwardedFor ) {
        // The proxy answers getRemoteAddr with the peer, any call whose first argument is
        // "X-Forwarded-For" with the address list, and every other call with null.
        SessionStore.setHttpServletRequest( (HttpServletRequest)Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                        ( proxy, method, args ) -> method.getName().equals( "getRemoteAddr" ) ? peer : "X-Forwarded-For".equals( args[0] ) ? forwardedFor : null ) );
        try {
            return SessionStore.getRemoteAddr();
        } finally {
            // Unbinds the request so the fake one is not seen by later calls on this thread.
            SessionStore.reset();
        }
    }

    @Test
    public void theLocaleParameterWinsOverTheSessionAndTheSessionOverTheRequest() throws Exception {
        TestClient client = new TestClient();
        String client1 = "/websocket/locale1/polling_sendevent";
        String event = "{\"event\":\"client\"}";
        // a language of the request with a country is preferred
        assertTrue( client.request( client1, event, "Accept-Language", "de, en-US;q=0.9, de-AT;q=0.8" ).contains( "\"de_AT " ) );
        // The locale parameter overrides the header and is remembered in the session.
        assertTrue( client.request( client1 + "?locale=fr_FR", event, "Accept-Language", "de-DE" ).contains( "\"fr_FR " ) );
        // Without the parameter, the session keeps fr_FR over the header's de-DE, because the
        // client sends its cookie and so reaches the same session.
        assertTrue( client.request( client1, event, "Accept-Language", "de-DE" ).contains( "\"fr_FR " ) );
        // A new client has a new session, so the header decides.
        assertTrue( new TestClient().request( "/websocket/locale2/polling_sendevent", event, "Accept-Language", "it-IT" ).contains( "\"it_IT " ) );
    }

    @Test
    public void publicConnectionsLogInAsGuestIfTheGuestAccountIsEnabled() throws Exception {
        // With the default settings the public path gives no login.
        try( TestClient client = new TestClient( "/public/websocket?id=public1" ) ) {
            assertEquals( AUTHENTICATION_REQUIRED, client.send( "{\"event\":\"secret\"}" ) );
        }
        // nanoTime makes the login name unique, so repeated runs do not clash with an existing
        // account.
        String login = "pub" + System.nanoTime();
        GUID user = TestUsers.create( UserAccountType.Standard, login, "pw" );
        System.setProperty( "clearreports.config", "User/inet-test" );
        try {
            // Enables the system and guest providers for this test; the finally block puts null
            // back.
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{\"provider\":\"system\"},{\"provider\":\"guest\"}]" );
            try( TestClient client = new TestClient( "/public/websocket?id=public2" ) ) {
                // The guest login is anonymous: its processor has no user account ID.
                assertEquals( "{\"event\":\"secret\",\"data\":\"AnonymousLoginProcessor null\"}", client.send( "{\"event\":\"secret\"}" ) );
            }
            // a logged in user keeps the login
            TestClient polling = new TestClient();
            // An empty body makes this a POST; the answer sets the session cookie, which is kept
            // in polling.cookie.
            assertEquals( "200 ", polling.request( "/formlogin?username=" + login + "&password=pw", "" ) );
            // The cookie is passed as a handshake header because the client container uses an
            // empty cookie store.
            try( TestClient client = new TestClient( "/public/websocket?id=public3", "Cookie", polling.cookie ) ) {
                assertEquals( "{\"event\":\"secret\",\"data\":\"AccountLoginProcessor " + user + "\"}", client.send( "{\"event\":\"secret\"}" ) );
            }
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), null );
            System.clearProperty( "clearreports.config" );
        }
    }

    /**
     * Get a connection once the server has opened it.
     */
    private WebsocketConnection connection( String pollingID ) throws InterruptedException {
        // Up to 100 tries of 50 ms, about five seconds, before the assertion fails.
        for( int i = 0; i < 100 && handler.getConnection( pollingID ) == null; i++ ) {
            Thread.sleep( 50 );
        }
        WebsocketConnection connection = handler.getConnection( pollingID );
        assertNotNull( connection );
        return connection;
    }

    /**
     * Wait until the server has closed a connection.
     */
    private void waitForClose( String pollingID ) throws InterruptedException {
        for( int i = 0; i < 100 && handler.getConnection( pollingID ) != null; i++ ) {
            Thread.sleep( 50 );
        }
        assertNull( handler.getConnection( pollingID ) );
    }
}
