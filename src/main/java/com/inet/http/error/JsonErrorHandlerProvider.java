/*
 * Answers an error with a JSON object of the HTTP status code and the error's toString text, used
 * when the request's Accept header asks for JSON; the JSON is built by hand, so the message is
 * escaped here.
 */
package com.inet.http.error;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCodeHelper;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the error as JSON to clients that expect a JSON response.
 */
@InternalApi
public class JsonErrorHandlerProvider implements ServletErrorHandlerProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public int priority( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th ) {
        String accept = request.getHeader( "Accept" );
        // Priority 10 puts this provider above those with lower values; -1 opts out, so a request
        // with no Accept header, or one without application/json, goes to other providers.
        return accept != null && accept.contains( "application/json" ) ? 10 : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendErrorPage( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Throwable th ) {
        int errorCode = ErrorCodeHelper.getHttpStatusCode( th );
        StringBuilder json = new StringBuilder( "{\"errorCode\":" ).append( errorCode ).append( ",\"message\":\"" );
        String message = th.toString();
        for( int i = 0; i < message.length(); i++ ) {
            char c = message.charAt( i );
            if( c == '"' || c == '\\' ) {
                json.append( '\\' ).append( c );
            } else if( c < 0x20 ) {
                json.append( String.format( "\\u%04x", (int)c ) );
            } else {
                json.append( c );
            }
        }
        json.append( "\"}" );
        try {
            response.setStatus( errorCode );
            response.setContentType( "application/json;charset=UTF-8" );
            response.getOutputStream().write( json.toString().getBytes( StandardCharsets.UTF_8 ) );
        } catch( IOException e ) {
            LogManager.getConfigLogger().error( e );
        }
    }
}
