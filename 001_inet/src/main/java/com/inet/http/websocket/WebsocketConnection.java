package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.StringBuilderWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * A connection for send event by ID.
 */
@InternalApi
public class WebsocketConnection
{

    private Session      session;

    private HttpSession  httpSession;

    /**
     * Key into the session's eventCache when this connection buffers events for HTTP polling.
     */
    private String       pollingID;

    /**
     * Resources tied to this connection, closed together by closeAll.
     */
    private final List<Closeable> closeables = new ArrayList<Closeable>();


    /**
     * Create the connection for a WebsocketSession
     *
     * @param session the equested session
     * @param pollingID teh polling ID
     */
    public WebsocketConnection( Session session, String pollingID )
    {
        this.session = session;
        this.pollingID = pollingID;
    }


    /**
     * Create a connection for a HttpSession
     *
     * @param httpSession the session is used to send send event back to client
     * @param pollingID teh polling ID
     */
    public WebsocketConnection( HttpSession httpSession, String pollingID )
    {
        this.httpSession = httpSession;
        this.pollingID = pollingID;
    }


    /**
     * @return the pollingID of this connection
     */
    public String getPollingID()
    {
        return pollingID;
    }


    /**
     * @return WebSocketSession. If this connection is a http session <code>null</code> will be returned.
     */
    public Session getSession()
    {
        return session;
    }


    /**
     * @return HttpSession. If this connection is a websocket session <code>null</code> will be returned.
     */
    public HttpSession getHttpSession()
    {
        return httpSession;
    }


    /**
     * @return HttpSession. If this connection is a websocket session then websocket-session is used to get HttpSession.
     */
    public HttpSession getActiveHttpSession()
    {
        if( httpSession != null )
        {
            return httpSession;
        }
        if( session != null )
        {
            // For websocket connections the HTTP session is kept in the websocket session's user
            // properties under the HttpSession class name.
            return (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
        }
        return null;
    }


    /**
     * Send an event to the current connection.
     *
     * @param eventName the name of the event
     * @param parameter parameter to sent
     */
    public void sendEvent( String eventName, Object parameter )
    {
        // Builds an access-log style line for a websocket: remote address, "WSOUT event@path", the scheme in upper
        // case with the protocol version, two "-1" fields, polling ID and user agent.
        if( WebSocketServlet.log.isInfo() && getSession() != null )
        {
            URI requestURI = getSession().getRequestURI();
            HttpSession session = getActiveHttpSession();
            String msg = session.getAttribute( "RemoteAddr" ) + " " +
                         "\"WSOUT "+eventName+"@" + requestURI.getPath() + " " + requestURI.getScheme().toUpperCase() + "/" + getSession().getProtocolVersion() + "\" " +
                         "-1 " +
                         "-1 " +
                         "\"" + getPollingID() + "\" " +
                         "\"" + session.getAttribute( "user-agent" ) + "\"";
            WebSocketServlet.log.info( msg );
        }
        WebSocketEventData data = new WebSocketEventData( eventName, parameter );

        StringBuilderWriter sw = new StringBuilderWriter();
        try(EncodedWriter writer = new EncodedWriter( sw ))
        {
            new Json().toJson( data, writer );
        }
        catch( IOException e )
        {
            WebSocketServlet.log.error( e );
            // Retries with an "error" event carrying a readable message instead of the failed
            // payload; that event then goes through the same path.
            sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
            return;
        }

        // When the socket is no longer open, or this is a polling connection, the event is queued under the polling
        // ID, so a later HTTP poll can fetch it; without that ID or a cache it is dropped.
        if( session != null && session.isOpen() )
        {
            String message = sw.toString();
            session.getAsyncRemote().sendText( message );
        }
        else
        {
            // we have a session without connection, store the event in the session
            HttpSession httpSession = getActiveHttpSession();
            HashMap<String, ArrayList<WebSocketEventData>> pollingEventBuffers = WebSocketServlet.getEventCache( httpSession );
            String pollingIDFromSession = session == null ? getPollingID() : WebSocketEndpoint.getPollingIDFromSession( session );
            if( pollingIDFromSession != null && pollingEventBuffers != null )
            {
                ArrayList<WebSocketEventData> eventList;
                synchronized( pollingEventBuffers )
                {
                    eventList = pollingEventBuffers.computeIfAbsent( pollingIDFromSession, key -> new ArrayList<WebSocketEventData>() );
                }
                // Same list lock as the servlet's polling drain, keeping add and drain atomic.
                synchronized( eventList )
                {
                    eventList.add( data );
                }
            }
        }
    }


    /**
     * Set the current locale in {@link ClientLocale#setThreadLocale(Locale)} set at the session, so this locale can use with
     * {@link ClientLocale#getThreadLocale()} and with Translator class.
     */
    public void setSessionLocale()
    {
        // A websocket connection takes its locale from the websocket session; an HTTP-only
        // connection uses the Locale stored by the servlet, and any other value leaves the thread
        // locale unchanged.
        if( session != null )
        {
            // Init thread class with session data
            ClientLocale.setThreadLocale( WebSocketEndpoint.getLocaleFromSession( session ) );
        }
        else if( httpSession != null )
        {
            Object l = httpSession.getAttribute( Locale.class.getName() );
            if( l instanceof Locale )
            {
                ClientLocale.setThreadLocale( (Locale)l );
            }
        }
    }


    void closeAll()
    {
        // A close failure is ignored so the remaining closeables are still closed; the list is not
        // emptied afterwards.
        for( Closeable closeable : closeables )
        {
            try
            {
                closeable.close();
            }
            catch( IOException e )
            {
                // ignore this
            }
        }
    }


    void addCloseable( Closeable closeable )
    {
        closeables.add( closeable );
    }


    void removeCloseable( Closeable closeable )
    {
        closeables.remove( closeable );
    }
}
