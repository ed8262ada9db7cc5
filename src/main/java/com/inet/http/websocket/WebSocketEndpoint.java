/*
 * Serves one WebSocket connection. Opening derives a polling id, registers a WebsocketConnection
 * under it with the handler from WebSocketEventHandler.getInstance(), installs a text and a binary
 * message handler, replays events cached in the HTTP session for that id, and logs. Each message
 * first checks that the HTTP session is still valid and closes the socket if not. It then binds
 * the session, locale and user account to the thread, dispatches to the handler, and clears that
 * thread state in finally. Open, message and close all meet through the polling id, so it must be
 * derived the same way each time.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.StringBuilderWriter;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.json.Json;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.SessionLocal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 *  Handles events on a websocket connection
 */
@InternalApi
public class WebSocketEndpoint extends Endpoint {

    /**
     * Get for the Session the corresponding Polling id. The Polling Id is taken from the "id" request parameter, falling back to the
     * query string or the session id.
     *
     * @param session the {@link Session} the polling id is needed for
     * @return the polling ID
     */
    public static String getPollingIDFromSession( final Session session ) {
        // The empty string is returned only for a null session.
        String pollingID = "";
        if( session == null ) {
            return pollingID;
        }
        // The whole query string is the first fallback, for example "id=abc&x=1" as is; the
        // session id is used only if there is no query string.
        pollingID = session.getQueryString();
        if( pollingID == null ) {
            // fall back, this should not happen
            pollingID = session.getId();
        }
        Map<String, List<String>> request = session.getRequestParameterMap();
        if( request == null ) {
            return pollingID;
        }
        // The first non-empty "id" value wins, so ["", "p7"] gives "p7"; if every value is null or
        // empty, the query string or session id is kept.
        List<String> pollingIDs = request.get( "id" );
        if( pollingIDs == null || pollingIDs.isEmpty() ) {
            return pollingID;
        } else {
            for( String id : pollingIDs ) {
                if( id != null && !id.isEmpty() ) {
                    pollingID = id;
                    break;
                }
            }
        }
        return pollingID;
    }

    /**
     * This method searches the current locale for the Session. It is used by the message handlers registered in
     * {@link #onOpen(Session, EndpointConfig)}.
     *
     * @param session the Session the locale is needed for
     * @return the locale that is used while the Session
     */
    public static Locale getLocaleFromSession( final Session session ) {
        // Precedence: first a non-empty "currentlocale" request parameter, then a Locale stored in
        // the HTTP session under the Locale class name, then the thread locale.
        if( session == null ) {
            return ClientLocale.getThreadLocale();
        }
        Map<String, List<String>> request = session.getRequestParameterMap();
        if( request != null ) {
            List<String> currentLocale = request.get( "currentlocale" );
            if( currentLocale != null ) {
                for( String locale : currentLocale ) {
                    if( !StringFunctions.isEmpty( locale ) ) {
                        return LocaleUtils.valueOf( locale );
                    }
                }
            }
        }
        // The HTTP session is kept in the WebSocket user properties under the HttpSession class
        // name, the same key that SessionStore.setWebSocketSession reads.
        HttpSession httpSession = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
        if( httpSession != null ) {
            Locale locale = (Locale)httpSession.getAttribute( Locale.class.getName() );
            if( locale != null ) {
                return locale;
            }
        }
        return ClientLocale.getThreadLocale();
    }

    @Override
    public void onClose( Session session, CloseReason closeReason ) {
        WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();
        String pollingId = getPollingIDFromSession( session );
        // The connection is looked up before connectionClosed is called, so the log entry can
        // still read its session and polling id.
        WebsocketConnection connection = eventHandler.getConnection( pollingId );
        if( WebSocketServlet.log.isInfo() ) {
            URI uri = connection.getSession().getRequestURI();
            HttpSession httpSession = connection.getActiveHttpSession();
            // An access-log style line: remote address, quoted WSCLOSE with path and
            // scheme/protocol version, the close code, -1 for the size, then the quoted polling id
            // and user agent.
            String logEntry = httpSession.getAttribute( WebSocketServlet.REMOTE_ADDR ) + " \"WSCLOSE " + uri.getPath() + " " + uri.getScheme().toUpperCase() + "/"
                    + connection.getSession().getProtocolVersion() + "\" " + closeReason.getCloseCode().getCode() + " -1 \""
                    + connection.getPollingID() + "\" \"" + httpSession.getAttribute( WebSocketServlet.USER_AGENT ) + "\"";
            WebSocketServlet.log.info( logEntry );
        }
        eventHandler.connectionClosed( pollingId );
    }

    @Override
    public void onOpen( Session session, EndpointConfig config ) {
        final WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();
        String pollingId = getPollingIDFromSession( session );
        // The connection is registered under its polling id before any message handler is added,
        // so the first message can already find it.
        WebsocketConnection connection = new WebsocketConnection( session, pollingId );
        eventHandler.connectionOpened( pollingId, connection );
        session.addMessageHandler( new MessageHandler.Whole<String>() {

            // Each message derives the polling id again and looks the connection up in the event
            // handler; if none is registered for it, the message is dropped without a reply.
            public void handleTextMessage( String json ) {
                try {
                    HttpSession httpSession = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
                    try {
                        // getCreationTime throws IllegalStateException on an invalidated HTTP
                        // session; that is used here as a validity probe, and the socket is closed
                        // with CLOSED_ABNORMALLY without dispatching.
                        httpSession.getCreationTime();
                    } catch( IllegalStateException e ) {
                        // session invalidated
                        try {
                            session.close( new CloseReason( CloseReason.CloseCodes.CLOSED_ABNORMALLY, "Session expired" ) );
                            return;
                        } catch( IOException ex ) {
                            throw new RuntimeException( ex );
                        }
                    }
                    // SessionStore is filled first so later calls on this thread can reach the
                    // HTTP session and remote address; then the locale and the user account from
                    // the HTTP session are bound.
                    SessionStore.setWebSocketSession( session );
                    ClientLocale.setThreadLocale( getLocaleFromSession( session ) );
                    LoginManager.initUserAccount( httpSession );
                    String currentPollingId = getPollingIDFromSession( session );
                    WebsocketConnection connection = eventHandler.getConnection( currentPollingId );
                    if( connection != null ) {
                        try {
                            // Failures inside event handling are logged and sent to the client as
                            // an "error" event instead of propagating; the outer catch only sees
                            // RuntimeException or Error from the setup steps, which are logged and
                            // rethrown.
                            eventHandler.handleEvent( new FastStringReader( json ), connection );
                        } catch( Throwable e ) {
                            WebSocketServlet.log.error( e );
                            connection.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
                        }
                    }
                } catch( RuntimeException | Error e ) {
                    WebSocketServlet.log.error( e );
                    throw e;
                } finally {
                    // Runs on every path, including the early return after closing, so the next
                    // message handled on this thread does not inherit this session's request, user
                    // or locale.
                    SessionStore.reset();
                    SessionLocal.allRemoveThreadFromSession();
                }
            }

            @Override
            public void onMessage( String message ) {
                handleTextMessage( message );
            }
        } );
        session.addMessageHandler( new MessageHandler.Whole<InputStream>() {

            // Mirrors the text handler step for step, but passes the raw InputStream to
            // handleEvent.
            public void handleBinaryMessage( InputStream input ) {
                try {
                    HttpSession httpSession = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
                    try {
                        httpSession.getCreationTime();
                    } catch( IllegalStateException e ) {
                        // session invalidated
                        try {
                            session.close( new CloseReason( CloseReason.CloseCodes.CLOSED_ABNORMALLY, "Session expired" ) );
                            return;
                        } catch( IOException ex ) {
                            throw new RuntimeException( ex );
                        }
                    }
                    SessionStore.setWebSocketSession( session );
                    ClientLocale.setThreadLocale( getLocaleFromSession( session ) );
                    LoginManager.initUserAccount( httpSession );
                    String currentPollingId = getPollingIDFromSession( session );
                    WebsocketConnection connection = eventHandler.getConnection( currentPollingId );
                    if( connection != null ) {
                        try {
                            eventHandler.handleEvent( input, connection );
                        } catch( Throwable e ) {
                            WebSocketServlet.log.error( e );
                            connection.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
                        }
                    }
                } catch( RuntimeException | Error e ) {
                    WebSocketServlet.log.error( e );
                    throw e;
                } finally {
                    SessionStore.reset();
                    SessionLocal.allRemoveThreadFromSession();
                }
            }

            @Override
            public void onMessage( InputStream input ) {
                handleBinaryMessage( input );
            }
        } );
        // Events cached in the HTTP session for this polling id while no socket was open are now
        // sent in order as JSON text over the async remote.
        HashMap<String, ArrayList<WebSocketEventData>> eventCache =
                WebSocketServlet.getEventCache( (HttpSession)session.getUserProperties().get( HttpSession.class.getName() ) );
        if( eventCache != null ) {
            ArrayList<WebSocketEventData> eventList = eventCache.get( pollingId );
            if( eventList != null ) {
                for( WebSocketEventData event : eventList ) {
                    StringBuilderWriter jsonSsb = new StringBuilderWriter();
                    try( EncodedWriter writer = new EncodedWriter( jsonSsb ) ) {
                        new Json().toJson( event, writer );
                    } catch( IOException ex ) {
                        WebSocketServlet.log.error( ex );
                        if( connection != null ) {
                            connection.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( ex ) );
                        }
                    }
                    String jsonString = jsonSsb.toString();
                    session.getAsyncRemote().sendText( jsonString );
                }
                // Clearing the list prevents the same events from being replayed on the next open
                // with this polling id.
                eventList.clear();
            }
        }

        // Same line format as the close entry, with -1 in place of the close code.
        if( WebSocketServlet.log.isInfo() ) {
            URI uri = connection.getSession().getRequestURI();
            HttpSession httpSession = connection.getActiveHttpSession();
            String logEntry = httpSession.getAttribute( WebSocketServlet.REMOTE_ADDR ) + " \"WSOPEN " + uri.getPath() + " " + uri.getScheme().toUpperCase() + "/"
                    + connection.getSession().getProtocolVersion() + "\" -1 -1 \"" + connection.getPollingID() + "\" \""
                    + httpSession.getAttribute( WebSocketServlet.USER_AGENT ) + "\"";
            WebSocketServlet.log.info( logEntry );
        }
    }
}
