/*
 * Checks the stay-logged-in cookie of the running server. The cookie is URL-safe Base64 of a JSON
 * array [userID, clientID, token], while the user's account stores one session per client with the
 * client ID, a hash of the token, the provider and the last use. The tests log in over the form or
 * write sessions straight into the account field, then present cookies to "/login" and check
 * rotation, refusal, expiry and the limit of 100 sessions.
 */
package com.inet.authentication.stayloggedin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.TestUsers;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.PasswordHashing;
import com.inet.process.TestBrowser;
import com.inet.process.TestServer;
import com.inet.usersandgroups.api.ui.fields.user.StayLoggedInSessionsUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Clients that stay logged in with the cookie "SID&lt;port&gt;" of the running server.
 */
public class StayLoggedInHandlerTest {

    private static final String NOT_LOGGED_IN = "authenticationrequired";

    @Test
    public void aClientStaysLoggedInWithARotatedToken() throws Exception {
        String login = "carl" + System.nanoTime();
        GUID carl = TestUsers.create( UserAccountType.Standard, login, "pw" );
        // The cookie name carries the server port, e.g. "SID8080" for port 8080.
        String cookie = "SID" + TestServer.port();
        // two devices log in and ask to stay logged in
        TestBrowser phone = new TestBrowser();
        TestBrowser laptop = new TestBrowser();
        for( TestBrowser device : new TestBrowser[] { phone, laptop } ) {
            // Each device asks to stay logged in, so each gets its own session and the account
            // holds two.
            assertEquals( 200, device.request( "POST", "/formlogin", "username=" + login + "&password=pw&stayloggedin=true", "User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0" ).statusCode() );
        }
        List<StayLoggedInSession> sessions = StayLoggedInHandler.getSessions( carl );
        assertEquals( 2, sessions.size() );
        // The provider is "system" because TestUsers creates the accounts with that login
        // provider.
        assertEquals( "system", sessions.get( 0 ).getProvider() );
        String[] phoneTokens = tokens( phone.cookie( cookie ) );
        assertEquals( carl.toString(), phoneTokens[0] );
        // The phone logged in first, so the first session is its own; the stored hash matches the
        // plain token in its cookie.
        assertTrue( PasswordHashing.isMatching( sessions.get( 0 ).getHashToken(), phoneTokens[2].toCharArray() ) );

        // tokens issued in the last two seconds are taken as they are, for the parallel requests of a client
        Thread.sleep( 3100 );
        // the phone in a new browser session is logged in from its cookie and gets a new token
        TestBrowser phoneAgain = new TestBrowser();
        // A new browser has no server session, only the copied cookie to log in with.
        phoneAgain.setCookie( cookie, phone.cookie( cookie ) );
        assertEquals( 200, phoneAgain.request( "GET", "/login", null ).statusCode() );
        assertTrue( phoneAgain.login().contains( " " + carl + "\"" ) );
        String[] rotated = tokens( phoneAgain.cookie( cookie ) );
        // Rotation keeps the client ID and replaces the token.
        assertEquals( phoneTokens[1], rotated[1] );
        assertNotEquals( phoneTokens[2], rotated[2] );
        assertTrue( TestUsers.securityLogHas( "UserLogin", carl ) );

        // a wrong token of the laptop's client ID is refused, logged, and the laptop is forgotten
        String[] laptopTokens = tokens( laptop.cookie( cookie ) );
        TestBrowser thief = new TestBrowser();
        // The laptop's client ID with a random token imitates a stolen cookie whose token no
        // longer matches.
        thief.setCookie( cookie, cookie( carl.toString(), laptopTokens[1], GUID.generateNew().toString() ) );
        assertEquals( 401, thief.request( "GET", "/login", null ).statusCode() );
        // The refused cookie is cleared in the browser as well.
        assertNull( thief.cookie( cookie ) );
        assertTrue( TestUsers.securityLogHas( "InvalidSessionCookie", carl ) );
        sessions = StayLoggedInHandler.getSessions( carl );
        // Only the phone's client ID remains, since the mismatch removed the laptop's session.
        assertEquals( List.of( phoneTokens[1] ), sessions.stream().map( StayLoggedInSession::getClientID ).toList() );

        // the user removes the phone in the field of the sessions: its session ends
        StayLoggedInSessionsUserFieldDefinition field = new StayLoggedInSessionsUserFieldDefinition( "group", "sessions", 0 );
        StayLoggedInSession phoneSession = sessions.get( 0 );
        // The deletion entry names the session by its stored client ID and hash token.
        field.save( UserManager.getInstance().getUserAccount( carl ), null, field.convertFromString(
            "{\"deleted\":[{\"clientID\":\"" + phoneSession.getClientID() + "\",\"hashToken\":\"" + phoneSession.getHashToken() + "\"}]}" ) );
        assertTrue( StayLoggedInHandler.getSessions( carl ).isEmpty() );
        assertTrue( phoneAgain.login().contains( NOT_LOGGED_IN ) );
    }

    @Test
    public void outdatedSessionsAreRemovedAndAtMostHundredKept() throws Exception {
        String login = "dora" + System.nanoTime();
        GUID dora = TestUsers.create( UserAccountType.Standard, login, "pw" );
        String cookie = "SID" + TestServer.port();
        // a session last used 29 days ago is not valid any longer
        long now = System.currentTimeMillis();
        // 29 days is 2,505,600,000 ms; the L keeps the product in long, which int could not hold.
        store( dora, "[" + session( "old", "token", now - 29L * 24 * 60 * 60 * 1000 ) + "]" );
        TestBrowser browser = new TestBrowser();
        browser.setCookie( cookie, cookie( dora.toString(), "old", "token" ) );
        // The expired session is refused, its cookie cleared and the session itself removed from
        // the account.
        assertEquals( 401, browser.request( "GET", "/login", null ).statusCode() );
        assertNull( browser.cookie( cookie ) );
        assertTrue( StayLoggedInHandler.getSessions( dora ).isEmpty() );

        // with 100 sessions, the oldest is dropped for a new one; the cookie of another user is replaced
        StringBuilder hundred = new StringBuilder( "[" );
        for( int i = 0; i < 100; i++ ) {
            // lastUse rises with i, so "c0" is the oldest of the hundred sessions.
            hundred.append( i > 0 ? "," : "" ).append( session( "c" + i, "token", now - 1000 + i ) );
        }
        store( dora, hundred.append( ']' ).toString() );
        // The cookie belongs to a random user, so its client ID "c5" is not reused for dora.
        browser.setCookie( cookie, cookie( GUID.generateNew().toString(), "c5", "token" ) );
        assertEquals( 200, browser.request( "POST", "/formlogin", "username=" + login + "&password=pw&stayloggedin=true" ).statusCode() );
        List<StayLoggedInSession> sessions = StayLoggedInHandler.getSessions( dora );
        assertEquals( 100, sessions.size() );
        // "c0" was dropped to make room, so "c1" is now first and the count stays at 100.
        assertEquals( "c1", sessions.get( 0 ).getClientID() );
        String[] tokens = tokens( browser.cookie( cookie ) );
        assertEquals( dora.toString(), tokens[0] );
        // The new session is appended last and its client ID is the one in the new cookie.
        assertEquals( tokens[1], sessions.get( 99 ).getClientID() );
    }

    /**
     * Builds one stored session as JSON, with the token hashed as the server stores it.
     */
    private static String session( String clientID, String token, long lastUse ) {
        return "{\"clientID\":\"" + clientID + "\",\"hashToken\":\"" + PasswordHashing.hash( token.toCharArray() ) + "\",\"provider\":\"system\",\"lastUse\":" + lastUse + "}";
    }

    private static void store( GUID user, String sessions ) {
        // Replaces the field's value whatever it held before.
        UserManager.getInstance().updateUserData( user, FieldStayLoggedIn.INSTANCE, old -> sessions );
    }

    private static String[] tokens( String cookie ) {
        // Reverses cookie(): URL-safe Base64 back to the JSON array of tokens.
        return new Json().fromJson( Base64.getUrlDecoder().decode( cookie ), String[].class );
    }

    private static String cookie( String... tokens ) {
        // Encodes the tokens as the server's cookie does, as JSON in URL-safe Base64.
        return Base64.getUrlEncoder().encodeToString( new Json().toJson( tokens ).getBytes( StandardCharsets.ISO_8859_1 ) );
    }
}
