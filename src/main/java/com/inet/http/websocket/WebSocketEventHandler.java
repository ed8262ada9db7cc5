package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * Handles incomming WebSocket events and sending response events to the
 * client. This has two APIs; one for handling requests and one for sending
 * events.
 *
 * The Event Handler API is event based. Implement {@link WebSocketEvent}
 * for each event type you want to handle.
 *
 * The Event Sender API lets you send any event type to a connected client or
 * a group of all connected clients.
 */
@InternalApi
public class WebSocketEventHandler
{

    /**
     * The path the WebSocket event handling listens to.
     */
    public static final String PATH = "/websocket";

    /**
     * Lazily created by getInstance(); volatile for its double-checked lock.
     */
    private static volatile WebSocketEventHandler instance;

    private String path;

    /**
     * Filled once on the first findEvent() call and then replaced as a whole, so readers see
     * either null or a complete map.
     */
    private Map<String, WebSocketEvent<?>> eventsByName;

    /**
     * Keyed by polling id; a second connectionOpened() with the same id replaces the earlier
     * connection without calling closeAll() on it.
     */
    private Map<String, WebsocketConnection> connections = new ConcurrentHashMap<String, WebsocketConnection>();

    private EventDataTypeResolver          typeResolver;

    /**
     * Copy-on-write array: addConnectionListener() installs a new array each time, so loops over
     * it never see a change partway through.
     */
    private WebSocketConnectionListener[]  connectionListeners  = new WebSocketConnectionListener[0];

    /**
     * New Event Handler for given path.
     *
     * @param path the path that triggers this handler.
     */
    public WebSocketEventHandler( @Nonnull String path )
    {
        this.path = path;

        // The resolver keeps a reference back to this handler so it can look up payload types by
        // event name while parsing JSON.
        this.typeResolver = new EventDataTypeResolver( this );
    }

    /**
     * Gets the default WebSocketEventHandler.
     *
     * @return the event handler. Never null.
     */
    @Nonnull
    public static WebSocketEventHandler getInstance()
    {
        if( instance == null )
        {
            synchronized( WebSocketEventHandler.class )
            {
                if( instance == null )
                {
                    instance = new WebSocketEventHandler( PATH );
                }
            }
        }

        return instance;
    }

    /**
     * Sends an event to the client identified by given pollingID. This may not
     * be allowed if the client is not logged in on authenticated.
     * <p>
     *
     * @param pollingID The polling id for the client
     * @param eventFactory a factory that generates the event data. If the event
     *        is not unique to this client, set the polling id to null.
     */
    public void sendEvent( String pollingID, Supplier<WebSocketEventData> eventFactory )
    {
        // Unknown polling ids, connections without an HTTP session and clients that are not logged
        // in are silently skipped; the factory is then never called.
        WebsocketConnection connection = connections.get( pollingID );
        if( connection == null )
        {
            return;
        }
        HttpSession httpSession = connection.getActiveHttpSession();
        if( httpSession == null )
        {
            return;
        }
        LoginProcessor loginProcessor = LoginManager.getLoginProcessor( httpSession );
        if( loginProcessor == null )
        {
            return;
        }
        GUID accountID = loginProcessor.getUserAccountID();
        if( accountID == null )
        {
            return;
        }

        // The locale is saved here because setSessionLocale() changes the thread locale, and the
        // finally block restores it even if the factory or send throws.
        Locale threadLocale = ClientLocale.getThreadLocale();
        try( UserAccountScope scope = new UserAccountScope( accountID, loginProcessor ) )
        {
            connection.setSessionLocale();

            // The factory runs inside the user scope and session locale, so any localized text it
            // builds matches the receiving client. A null result sends nothing.
            WebSocketEventData eventData = eventFactory.get();
            if( eventData == null )
            {
                return;
            }
            connection.sendEvent( eventData.getEvent(), eventData.getData() );
        }
        finally
        {
            ClientLocale.setThreadLocale( threadLocale );
        }
    }

    /**
     * Sends an event to all connections of user identified by given accountID.
     * This may not be allowed if the client is not logged in on authenticated.
     * <p>
     *
     * @param accountID The account id for the client that should receive the
     *        event.
     * @param eventFactory a factory that generates the event data. If the event
     *        is not unique to this client, set the polling id to null.
     */
    public void sendEvent( GUID accountID, Supplier<WebSocketEventData> eventFactory )
    {
        // The factory is called once per connection, so each connection can get data built in its
        // own session locale.
        List<WebsocketConnection> connections = getConnectionsForUser( accountID );
        for( WebsocketConnection connection : connections )
        {
            // Saved before the session checks, but only restored when the try block is entered;
            // the skipped connections leave the locale unchanged anyway.
            Locale threadLocale = ClientLocale.getThreadLocale();
            HttpSession httpSession = connection.getActiveHttpSession();
            if( httpSession == null )
            {
                continue;
            }
            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( httpSession );
            if( loginProcessor == null )
            {
                continue;
            }
            try( UserAccountScope scope = new UserAccountScope( accountID, loginProcessor ) )
            {
                connection.setSessionLocale();

                WebSocketEventData eventData = eventFactory.get();
                if( eventData == null )
                {
                    // A null result stops delivery to all of the user's remaining connections, not
                    // just this one.
                    break;
                }
                connection.sendEvent( eventData.getEvent(), eventData.getData() );
            }
            finally
            {
                ClientLocale.setThreadLocale( threadLocale );
            }
        }
    }

    /**
     * Finds all connections of an account.
     *
     * @param accountID the GUID of the user whose connections should be found.
     * @return the list of connections for the given user. Never null.
     */
    @Nonnull
    public List<WebsocketConnection> getConnectionsForUser( @Nonnull GUID accountID )
    {
        List<WebsocketConnection> connectionsOfUsers = new ArrayList<WebsocketConnection>();
        // Iterates over a snapshot so connections opened or closed during the loop neither disturb
        // it nor show up part way.
        Set<WebsocketConnection> copy = new HashSet<>( connections.values() );
        for( WebsocketConnection connection : copy )
        {
            HttpSession httpSession = connection.getActiveHttpSession();
            if( httpSession == null )
            {
                continue;
            }
            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( httpSession );
            if( loginProcessor == null )
            {
                continue;
            }
            GUID uid = loginProcessor.getUserAccountID();
            // A connection whose login has no account id never matches, even when the argument is
            // equal to null.
            if( uid == null || !uid.equals( accountID ) )
            {
                continue;
            }
            connectionsOfUsers.add( connection );
        }
        return connectionsOfUsers;
    }

    /**
     * Gets all user ids that are connected by a client.
     *
     * @return the set of known users. Never null.
     */
    @Nonnull
    public Set<GUID> getAllConnectedUserIDs()
    {
        Set<GUID> ids = new HashSet<>();
        // Iterates the live concurrent map; its weakly consistent iterator tolerates connections
        // opened or closed while the loop runs.
        Collection<WebsocketConnection> connections = this.connections.values();
        for( WebsocketConnection connection : connections )
        {
            HttpSession httpSession = connection.getActiveHttpSession();
            if( httpSession == null )
            {
                continue;
            }
            LoginProcessor loginProcessor = LoginManager.getLoginProcessor( httpSession );
            if( loginProcessor == null )
            {
                continue;
            }
            GUID uid = loginProcessor.getUserAccountID();
            if( uid == null )
            {
                continue;
            }
            ids.add( uid );
        }
        return ids;
    }

    /**
     * The configured path for this handler.
     *
     * @return the absolute path to listen for open WebSocket connections. Never
     *         null.
     */
    @Nonnull
    public String getPath()
    {
        return path;
    }

    /**
     * Finds the registered event for the given event name. The events are loaded
     * from the {@link ServerPluginManager} on first use.
     */
    private WebSocketEvent<?> findEvent( String eventName )
    {
        // Two threads may both see null and each build a map; either result is complete, so the
        // race only costs extra work.
        if( eventsByName == null )
        {
            ConcurrentHashMap<String, WebSocketEvent<?>> eventsByEventName = new ConcurrentHashMap<String, WebSocketEvent<?>>();
            for( WebSocketEvent<?> event : ServerPluginManager.getInstance().get( WebSocketEvent.class ) )
            {
                // If two events share a name, the one returned last by the plugin manager wins.
                eventsByEventName.put( event.getEventName(), event );
            }
            eventsByName = eventsByEventName;
        }
        return eventsByName.get( eventName );
    }

    /**
     * Handles an incoming WebSocket event. Loads the {@link WebSocketEventData}
     * from the {@link Reader}, then dispatches it to the registered event.
     *
     * @param input the event data
     * @param websocketConnection the connection that is sending the event. May
     *            be null if the event does not come from a real client
     *            connection!
     * @throws IOException if reading from input fails
     */
    @SuppressWarnings( "resource" )
    public void handleEvent( Reader input, final WebsocketConnection websocketConnection ) throws IOException
    {
        if( input == null )
        {
            return;
        }
        String event = null;
        try( EncodedReader r = new EncodedReader( input ) )
        {
            Json json = new Json();

            // The type resolver reads the event name that is already parsed to choose the Java
            // type of the data field, so the payload is deserialized directly into the handler's
            // payload type.
            WebSocketEventData eventData = json.fromJson( r, WebSocketEventData.class, typeResolver );
            event = eventData.getEvent();

            if( WebSocketServlet.log.isInfo() && websocketConnection != null )
            {
                Session session = websocketConnection.getSession();
                if( session != null )
                {
                    URI uri = session.getRequestURI();
                    HttpSession httpSession = websocketConnection.getActiveHttpSession();
                    // Assumes an active HTTP session exists whenever the session is open; a null
                    // would throw here and be reported as an event error.
                    String logEntry = httpSession.getAttribute( WebSocketServlet.REMOTE_ADDR ) + " \"WSIN " + event + "@"
                                      + uri.getPath() + " " + uri.getScheme().toUpperCase() + "/"
                                      + websocketConnection.getSession().getProtocolVersion() + "\" -1 -1 \""
                                      + websocketConnection.getPollingID() + "\" \""
                                      + httpSession.getAttribute( WebSocketServlet.USER_AGENT ) + "\"";
                    WebSocketServlet.log.info( logEntry );
                }
            }

            WebSocketEvent<?> handler = findEvent( event );
            if( handler != null )
            {
                dispatchEvent( websocketConnection, handler, eventData.getData() );
            }
            else
            {
                // An unknown event name is treated as an error so the client receives an "error"
                // event instead of being silently ignored.
                throw new IllegalArgumentException( "No event handler found for websocket event '" + event + "'." );
            }
        }
        catch( Throwable e )
        {
            if( event != null )
            {
                WebSocketServlet.log.error( "Error handling event '" + event + "'" );
            }
            WebSocketServlet.log.error( e );
            if( websocketConnection != null )
            {
                websocketConnection.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
            }
        }

    }

    /**
     * Handles an incoming WebSocket event. This method assumes that the
     * connection data starts with an event name. This event name and the
     * initial whitespace will be removed from the {@link InputStream} before
     * returning control to the handler.
     *
     * @param input the event data
     * @param websocketConnection the connection that is sending the event. May
     *            be null if the event does not come from a real client
     *            connection!
     * @throws IOException if reading from input fails
     */
    public void handleEvent( InputStream input, final WebsocketConnection websocketConnection ) throws IOException
    {
        // Unlike the Reader variant, this method needs a non-null connection: addCloseable and the
        // error path use it directly.
        StringBuilder event = new StringBuilder();
        websocketConnection.addCloseable( input );
        try
        {
            // read the event name
            while( true )
            {
                int r = input.read();
                switch( r )
                {
                    case -1 :
                        // The stream ended before a newline, so no payload follows; the partial
                        // name goes into the exception message.
                        throw new EOFException( event.toString() );

                    case '\n' :
                        if( WebSocketServlet.log.isInfo() )
                        {
                            Session session = websocketConnection.getSession();
                            URI uri = session.getRequestURI();
                            HttpSession httpSession = websocketConnection.getActiveHttpSession();
                            String logEntry = httpSession.getAttribute( WebSocketServlet.REMOTE_ADDR ) + " \"WSIN "
                                              + event + "@" + uri.getPath() + " " + uri.getScheme().toUpperCase()
                                              + "/" + session.getProtocolVersion() + "\" -1 -1 \""
                                              + websocketConnection.getPollingID() + "\" \""
                                              + httpSession.getAttribute( WebSocketServlet.USER_AGENT ) + "\"";
                            WebSocketServlet.log.info( logEntry );
                        }
                        WebSocketEvent<?> handler = findEvent( event.toString() );
                        if( handler != null )
                        {
                            Object data;
                            Type type = handler.getPayloadType();
                            // Handlers declaring an InputStream payload get the rest of the raw
                            // stream, unparsed; all others get the remainder decoded as JSON.
                            if( type == InputStream.class )
                            {
                                data = input;
                            }
                            else
                            {
                                // Closing this reader probably closes the underlying input as
                                // well, so only the non-stream branch parses and releases it here.
                                try( EncodedReader er = new EncodedReader( input ) )
                                {
                                    Json json = new Json();
                                    data = json.fromJson( er, type );
                                }
                            }
                            dispatchEvent( websocketConnection, handler, data );
                            return;
                        }
                        else
                        {
                            throw new IllegalArgumentException( "No event handler found for websocket event '" + event
                                                                + "'." );
                        }

                    default :
                        event.append( (char)r );
                        // Caps the name at 255 characters so a sender that never writes a newline
                        // cannot grow the buffer without bound; a name of 256 characters is
                        // rejected as unknown.
                        if( event.length() > 255 )
                        {
                            throw new IllegalArgumentException( "No event handler found for websocket event '" + event
                                                                + "'." );
                        }
                        break;
                }
            }
        }
        catch( Throwable e )
        {
            if( event.length() > 0 )
            {
                WebSocketServlet.log.error( "Error handling event '" + event + "'" );
            }
            WebSocketServlet.log.error( e );
            websocketConnection.sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
        }
        finally
        {
            // Runs on every exit path, including the early return after dispatch, so addCloseable
            // and removeCloseable always come in pairs.
            websocketConnection.removeCloseable( input );
        }
    }

    /**
     * The unchecked cast is hidden in getPayload, which turns the untyped parsed object into the
     * handler's input type.
     */
    @SuppressWarnings( "unchecked" )
    private <IN> void dispatchEvent( final WebsocketConnection websocketConnection,
            WebSocketEvent<IN> handler,
            Object event ) throws IOException
    {
        try
        {
            IN eventInput = handler.getPayload( event );
            handler.handle( this, websocketConnection, eventInput );
        }
        catch( AccessDeniedException e )
        {
            websocketConnection.sendEvent( "authenticationrequired", null );
            return; // no need to report to log
        }
    }

    /**
     * Gets a connection.
     *
     * @param pollingID the pollingID of the connection
     * @return the connection or null, if not found
     */
    public WebsocketConnection getConnection( String pollingID )
    {
        return connections.get( pollingID );
    }

    /**
     * Register a WebsocketConnection for pollingID.
     *
     * @param pollingID the pollingID of the connection
     * @param connection the connection for pollingID. Shall not be null.
     */
    public void connectionOpened( String pollingID, WebsocketConnection connection )
    {
        // The connection is registered before the listeners run, so a listener can already look it
        // up or send events to it.
        connections.put( pollingID, connection );

        for( WebSocketConnectionListener l : connectionListeners )
        {
            try
            {
                l.connectionOpened( pollingID );
            }
            catch( Throwable e )
            {
                WebSocketServlet.log.error( e );
            }
        }
    }

    /**
     * Unregister a WebsocketConnection for pollingID.
     *
     * @param pollingID the pollingID of the connection
     */
    public void connectionClosed( String pollingID )
    {
        // Listeners are told before removal, so they can still reach the connection through
        // getConnection().
        for( WebSocketConnectionListener l : connectionListeners )
        {
            try
            {
                l.connectionClosed( pollingID );
            }
            catch( Throwable e )
            {
                WebSocketServlet.log.error( e );
            }
        }

        WebsocketConnection websocketConnection = connections.remove( pollingID );
        if( websocketConnection != null )
        {
            // Runs only for a connection that was actually registered; closing an unknown id just
            // notifies the listeners.
            websocketConnection.closeAll();
        }
    }

    /**
     * Add a listener to observe the creation of connections.
     *
     * @param l the listener to add
     */
    public void addConnectionListener( WebSocketConnectionListener l )
    {
        // Not synchronized: two concurrent adds can each copy the old array, and one of the
        // listeners would then be lost.
        WebSocketConnectionListener[] list = Arrays.copyOf( connectionListeners, connectionListeners.length + 1 );
        list[connectionListeners.length] = l;
        connectionListeners = list;
    }

    private static class EventDataTypeResolver extends JsonTypeResolver
    {
        private WebSocketEventHandler handler;

        public EventDataTypeResolver( WebSocketEventHandler handler )
        {
            this.handler = handler;
        }

        @Override
        protected Type getGenericType( Object object, Field field )
        {
            // Only the data field of WebSocketEventData is redirected. The event field must
            // already be parsed at this point, so the event name has to come before data in the
            // JSON.
            if( field.getDeclaringClass() == WebSocketEventData.class && field.getName().endsWith( "data" ) )
            {
                String event = ((WebSocketEventData)object).getEvent();
                WebSocketEvent<?> handler = this.handler.findEvent( event );
                if( handler != null )
                {
                    return handler.getPayloadType();
                }
            }
            // An unknown event falls back to the declared field type; handleEvent then rejects the
            // event name anyway.
            return super.getGenericType( object, field );
        }
    }
}
