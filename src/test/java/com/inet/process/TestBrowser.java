package com.inet.process;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * A client of the test server that keeps its cookies, as a browser does, and does not follow redirects.
 */
public class TestBrowser {

    private final CookieManager cookies = new CookieManager();

    /**
     * The cookie manager keeps the session cookies between requests; the client's default redirect
     * policy does not follow redirects.
     */
    private final HttpClient    client  = HttpClient.newBuilder().cookieHandler( cookies ).build();

    /**
     * Send a request.
     *
     * @param method the HTTP method
     * @param path the path and query
     * @param body the body, a form if the headers name no other content type, or null
     * @param headers further headers, as name and value pairs
     * @return the response
     * @throws Exception if the request fails
     */
    public HttpResponse<String> request( String method, String path, String body, String... headers ) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + TestServer.port() + path ) );
        builder.method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
        boolean contentType = false;
        // Headers come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for( int i = 0; i < headers.length; i += 2 ) {
            builder.header( headers[i], headers[i + 1] );
            contentType |= headers[i].equalsIgnoreCase( "Content-Type" );
        }
        // A body without an explicit Content-Type is sent as a form.
        if( body != null && !contentType ) {
            builder.header( "Content-Type", "application/x-www-form-urlencoded" );
        }
        return client.send( builder.build(), HttpResponse.BodyHandlers.ofString() );
    }

    /**
     * The login of this client's session as the websocket event "secret" of the sample plugin answers it: the class
     * of the login processor and the user ID, or the error that no one is logged in.
     *
     * @return the answer of the event
     * @throws Exception if the request fails
     */
    public String login() throws Exception {
        // The explicit JSON Content-Type keeps the form default from being added, and the nanoTime
        // part makes each path different.
        return request( "POST", "/websocket/login" + System.nanoTime() + "/polling_sendevent", "{\"event\":\"secret\"}", "Content-Type", "application/json" ).body();
    }

    /**
     * Get the value of a cookie.
     *
     * @param name the name of the cookie
     * @return the value or null
     */
    public String cookie( String name ) {
        // The first cookie with the name is returned, whatever its domain or path.
        for( HttpCookie cookie : cookies.getCookieStore().getCookies() ) {
            if( cookie.getName().equals( name ) ) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Set a cookie, for example one of another client.
     *
     * @param name the name of the cookie
     * @param value the value
     * @throws Exception if the server can not be started
     */
    public void setCookie( String name, String value ) throws Exception {
        // The domain and the root path make the store send the cookie with every request to the
        // test server, as if this client had received it.
        HttpCookie cookie = new HttpCookie( name, value );
        cookie.setPath( "/" );
        cookie.setDomain( "127.0.0.1" );
        cookie.setVersion( 0 );
        cookies.getCookieStore().add( URI.create( "http://127.0.0.1:" + TestServer.port() + "/" ), cookie );
    }
}
