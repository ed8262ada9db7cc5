/*
 * Sends requests for a missing path to the running server and checks which error page provider
 * answers. The result depends on the Accept header and the X-Sample-Error header. Each answer is
 * turned into "status body" so that status and body can be compared at once.
 */
package com.inet.http.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.process.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The error pages of the running server: the provider of the sample plugin (sample.SamplePlugin) has the priority 20
 * for requests with the header "X-Sample-Error", the JSON provider 10 for JSON requests.
 */
public class ServletErrorHandlerTest {

    @Test
    public void theProviderWithTheHighestPriorityAnswers() throws Exception {
        // Even for a JSON request the header lets the sample provider with priority 20 win over
        // the JSON provider with priority 10, and it answers 503.
        assertEquals( "503 sample error page: java.io.FileNotFoundException: /nothing", request( "application/json", "yes" ) );
        // Without the header the JSON provider answers with 404 and the exception as the message.
        assertEquals( "404 {\"errorCode\":404,\"message\":\"java.io.FileNotFoundException: /nothing\"}", request( "application/json", null ) );
        String html = request( "text/html", null );
        // For HTML no provider of this kind applies, and a plain HTML page is returned; the page
        // is passed as the failure message.
        assertTrue( html.startsWith( "404 <html>" ) && html.contains( "Problem accessing /nothing" ), html );
    }

    private static String request( String accept, String sampleError ) throws Exception {
        // TestServer.port() gives the port of the running server.
        HttpURLConnection conn = (HttpURLConnection)new URL( "http://127.0.0.1:" + TestServer.port() + "/nothing" ).openConnection();
        conn.setRequestProperty( "Accept", accept );
        if( sampleError != null ) {
            conn.setRequestProperty( "X-Sample-Error", sampleError );
        }
        // For a status of 400 or higher the body is read from getErrorStream, because
        // getInputStream would throw an IOException.
        return conn.getResponseCode() + " " + new String( conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8 );
    }
}
