package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.TestUsers;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.process.TestBrowser;
import com.inet.process.TestServer;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Guest access of the running server: the requests under "/public" are served as guest if the authentication
 * service "guest" is configured and no user is logged in, else they are redirected to the path without "/public".
 */
public class AnonymousServletTest {

    @AfterEach
    public void resetConfiguration() {
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), null );
        System.clearProperty( "clearreports.config" );
    }

    @Test
    public void publicRequestsAreServedAsGuest() throws Exception {
        String login = "erin" + System.nanoTime();
        GUID erin = TestUsers.create( UserAccountType.Standard, login, "pw" );
        TestBrowser browser = new TestBrowser();
        HttpResponse<String> response = browser.request( "GET", "/public/sample/page", null );
        assertEquals( 302, response.statusCode() );
        assertEquals( "http://127.0.0.1:" + TestServer.port() + "/sample/page", response.headers().firstValue( "Location" ).get() );

        System.setProperty( "clearreports.config", "User/inet-test" );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{\"provider\":\"system\"},{\"provider\":\"guest\"}]" );
        response = browser.request( "GET", "/public/sample/page", null );
        assertEquals( "200 /sample /page true", response.statusCode() + " " + response.body() );
        // the session is the guest's now
        assertTrue( browser.login().contains( "\"AnonymousLoginProcessor null\"" ), browser.login() );

        // a user who logs in is redirected to the path without "/public" and stays logged in
        assertEquals( 200, browser.request( "POST", "/formlogin", "username=" + login + "&password=pw" ).statusCode() );
        response = browser.request( "GET", "/public/sample/page", null );
        assertEquals( 302, response.statusCode() );
        assertEquals( "http://127.0.0.1:" + TestServer.port() + "/sample/page", response.headers().firstValue( "Location" ).get() );
        assertTrue( browser.login().contains( " " + erin + "\"" ) );
    }
}
