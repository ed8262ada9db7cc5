/*
 * Drives login against the running test server through TestBrowser, which keeps a session between
 * requests. Each test creates an account with TestUsers, sends requests to the form login, the
 * Basic-authenticated "/login" or a sample servlet, and checks status codes, headers, the login
 * state that browser.login() reports and the security log entries.
 */
package com.inet.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.TestBrowser;
import com.inet.process.TestServer;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The login of the running server with the user accounts of the server: the login form "/formlogin" and the HTTP
 * basic authentication of "/login".
 */
public class LoginServletTest {

    /**
     * Text that browser.login() contains while the session has no user.
     */
    private static final String NOT_LOGGED_IN = "authenticationrequired";

    @Test
    public void aUserLogsInWithTheLoginForm() throws Exception {
        // The nanoTime suffix gives every run its own login name, so it can't clash with an
        // account made earlier on the same server.
        String login = "alice" + System.nanoTime();
        GUID alice = TestUsers.create( UserAccountType.Standard, login, "säcret" );
        List<String> heard = new ArrayList<>();
        // Records "accountID processorAccountID" for each login; the check further down expects
        // alice's ID on both sides.
        ServerPluginManager.getInstance().register( LoginListener.class, ( account, processor ) -> heard.add( account.getID() + " " + processor.getUserAccountID() ) );
        TestBrowser browser = new TestBrowser();

        // A wrong password gives 401, leaves the session logged out and writes a LoginFailed entry
        // without a user.
        HttpResponse<String> response = browser.request( "POST", "/formlogin", "username=" + login + "&password=wrong" );
        assertEquals( 401, response.statusCode() );
        assertTrue( browser.login().contains( NOT_LOGGED_IN ) );
        assertTrue( TestUsers.securityLogHas( "LoginFailed", null ) );

        // The upper-cased name still logs in, so the name lookup ignores case; "%C3%A4" is the
        // UTF-8 URL encoding of "ä", and RequestPage sets where the 302 points.
        response = browser.request( "POST", "/formlogin", "username=" + login.toUpperCase() + "&password=s%C3%A4cret&RequestPage=/sample" );
        assertEquals( 302, response.statusCode() );
        assertEquals( "http://127.0.0.1:" + TestServer.port() + "/sample", response.headers().firstValue( "Location" ).get() );
        // The login state names the user as a space, the ID and a closing quote.
        assertTrue( browser.login().contains( " " + alice + "\"" ), browser.login() );
        assertTrue( heard.contains( alice + " " + alice ), heard.toString() );
        assertTrue( TestUsers.securityLogHas( "UserLogin", alice ) );

        // The logout parameter ends the session and writes UserLogout for alice.
        browser.request( "GET", "/login?logout", null );
        assertTrue( browser.login().contains( NOT_LOGGED_IN ) );
        assertTrue( TestUsers.securityLogHas( "UserLogout", alice ) );
    }

    @Test
    public void theLoginAsksForTheCredentialsOfTheBasicAuthentication() throws Exception {
        String login = "bert" + System.nanoTime();
        GUID bert = TestUsers.create( UserAccountType.Standard, login, "pw:1" );
        TestBrowser browser = new TestBrowser();
        HttpResponse<String> response = browser.request( "GET", "/login", null );
        assertEquals( 401, response.statusCode() );
        // A request without credentials is answered with a Basic challenge.
        assertTrue( response.headers().firstValue( "WWW-Authenticate" ).get().startsWith( "Basic realm=" ) );
        // wrong password, no colon, not Base64
        for( String credentials : new String[] { basic( login + ":pw" ), basic( login ), "Basic %%%" } ) {
            assertEquals( 401, browser.request( "GET", "/login", null, "Authorization", credentials ).statusCode() );
        }
        // a password may hold a colon
        assertEquals( 200, browser.request( "GET", "/login", null, "Authorization", basic( login + ":pw:1" ) ).statusCode() );
        assertTrue( browser.login().contains( " " + bert + "\"" ) );
        // the session is logged in now, no credentials needed
        assertEquals( 200, browser.request( "GET", "/login", null ).statusCode() );
    }

    @Test
    public void aServletAsksForALoginThroughTheErrorHandler() throws Exception {
        String login = "cleo" + System.nanoTime();
        TestUsers.create( UserAccountType.Standard, login, "pw" );
        TestBrowser browser = new TestBrowser();
        // The sample page's "login" parameter makes the error handler send the same Basic
        // challenge as "/login".
        HttpResponse<String> response = browser.request( "GET", "/sample/page?login", null );
        assertEquals( 401, response.statusCode() );
        assertTrue( response.headers().firstValue( "WWW-Authenticate" ).get().startsWith( "Basic realm=" ) );
        // With valid credentials the handler logs in and redirects to RequestPage rather than
        // serving the page.
        response = browser.request( "GET", "/sample/page?login&RequestPage=/sample/next", null, "Authorization", basic( login + ":pw" ) );
        assertEquals( 302, response.statusCode() );
        assertTrue( response.headers().firstValue( "Location" ).get().endsWith( "/sample/next" ) );
        // Without new credentials the page now answers with its body, because the session kept the
        // login.
        assertEquals( "/sample /page true", browser.request( "GET", "/sample/page?login", null ).body() );
    }

    /**
     * Builds the Authorization value: "Basic " plus the Base64 of the UTF-8 bytes of
     * "name:password".
     */
    private static String basic( String credentials ) {
        return "Basic " + Base64.getEncoder().encodeToString( credentials.getBytes( StandardCharsets.UTF_8 ) );
    }
}
