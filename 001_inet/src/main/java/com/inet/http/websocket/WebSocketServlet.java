/*
 * Sets up websocket endpoints and an HTTP polling fallback for events, and acts as a server-wide
 * request and session listener. At init it adds two endpoints: one at the servlet path and an
 * anonymous one under "/public". Each session holds an "eventCache" attribute mapping polling IDs
 * to lists of pending events. sessionCreated creates that map, HTTP-backed connections append to
 * it, pollEvents drains it, and sessionDestroyed removes the connections for its keys. The map is
 * locked only to look up or insert a list, and each list is locked on its own for adding and
 * draining.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.NopHttpServletResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.LocaleUtils;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

/**
 * Use to set up a simple servlet handler to receive events from any servlet. It also contains connection cache in case of
 * polling, so we can receive events from different servlets by the same session.
 */
@InternalApi
public abstract class WebSocketServlet implements PluginServlet, ServletRequestListener, HttpSessionListener // NO_UCD
{

    /**
     * Package-visible so WebsocketConnection can write its access-log style lines and errors to
     * the same logger.
     */
    static final Logger log = LogManager.getLogger("Webserver");

    /**
     * Keeps connections by polling ID and processes incoming event payloads; the polling path and
     * sessionDestroyed use it to look up, store and remove connections.
     */
    protected WebSocketEventHandler        eventHandler;


    /**
     * Simple constructor, use this in ServerPlugin to create the servlet.
     *
     * @param eventHandler handles external events
     * @param plugin the plugin manager to register the listeners
     */
    protected WebSocketServlet( WebSocketEventHandler eventHandler, ServerPluginManager plugin )
    {
        this.eventHandler = eventHandler;
        // The listeners are registered server-wide, so requestInitialized sees every request and
        // must filter by path itself.
        registerListeners( plugin );
    }


    void registerListeners( ServerPluginManager plugin )
    {
        // Gives sessionCreated and sessionDestroyed for every HTTP session, which is how each
        // session gets its event cache and how its connections are dropped.
        plugin.register( HttpSessionListener.class, this );
        plugin.register( ServletRequestListener.class, this );
    }


    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        // The websocket container is looked up as a context attribute under its class name; when
        // it is absent, no endpoints are added and only the polling requests handled by service
        // work.
        Object attribute = config.getServletContext().getAttribute( javax.websocket.server.ServerContainer.class.getName() );
        if( attribute instanceof ServerContainer )
        {
            try
            {
                // add the session endpoint
                ((ServerContainer)attribute).addEndpoint( new WebSocketServerEndpoint( getPathSpec() ) );
                // add a public endpoint with anonymous access
                ((ServerContainer)attribute).addEndpoint( new WebSocketServerEndpoint( "/public" + getPathSpec() )
                {
                    @Override
                    public Class<?> getEndpointClass()
                    {
                        return AnonymousWebSocketEndpoint.class;
                    }
                } );
            }
            catch( DeploymentException e )
            {
                // A deployment failure is only logged; init still completes and the servlet keeps
                // serving polling requests.
                log.error( e );
            }
        }
    }


    /**
     * Initialize the current user and the locale for requests to the paths of this servlet.
     */
    @Override
    public void requestInitialized( ServletRequestEvent sre )
    {
        HttpServletRequest request = (HttpServletRequest)sre.getServletRequest();
        // With a path spec of "/ws", servlet paths such as "/ws/abc" and "/public/ws/abc" match,
        // and so does "/wsx", because this is a plain prefix test.
        if( request.getServletPath().startsWith( getPathSpec() )
            || request.getServletPath().startsWith( "/public" + getPathSpec() ) )
        {
            if( LoginProcessor.getCurrent() == null )
            {
                // init current user, only if not already initialized.
                LoginManager.initHttpRequest( request, new NopHttpServletResponse() );
            }

            // set locale
            HttpSession httpSession = request.getSession();
            // An optional locale parameter; an empty value is treated as missing and falls back to
            // the locale of the request.
            String currentlocale = request.getParameter( "currentlocale" );
            Locale locale = null;
            if( currentlocale != null && !currentlocale.isEmpty() )
            {
                locale = LocaleUtils.valueOf( currentlocale );
            }

            // currentlocale is optional, if not found use from HttpServletRequest
            if( locale != null )
            {
                ClientLocale.setThreadLocale( locale );
            }
            else
            {
                ClientLocale.setThreadLocale( request );
            }
            // WebsocketConnection.setSessionLocale reads this attribute back for HTTP-backed
            // connections.
            httpSession.setAttribute( Locale.class.getName(), ClientLocale.getThreadLocale() );
            // The proxy header counts only for a proxy on this host, see SessionStore.getRemoteAddr.
            String remoteAddr = SessionStore.getRemoteAddr( request );
            // WebsocketConnection.sendEvent reads "RemoteAddr" and "user-agent" from the session
            // for its log line.
            httpSession.setAttribute( "RemoteAddr", remoteAddr );
            httpSession.setAttribute( "user-agent", request.getHeader( "user-agent" ) );
        }
    }


    @Override
    public void requestDestroyed( ServletRequestEvent sre )
    {
    }


    @Override
    public void sessionCreated( HttpSessionEvent se )
    {
        // Gives each new session an empty cache up front, so polls and HTTP-backed connections
        // normally find the map already present.
        initEventCache( se.getSession() );
    }


    @SuppressWarnings("unchecked")
    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {
        // Only polling IDs that have a buffer entry in the map get their connection removed here.
        HashMap<String, ArrayList<WebSocketEventData>> pollingEventBuffers = (HashMap<String, ArrayList<WebSocketEventData>>)se.getSession().getAttribute( "eventCache" );
        if( pollingEventBuffers != null )
        {
            for( String pollingID : pollingEventBuffers.keySet() )
            {
                eventHandler.removeConnection( pollingID );
            }
        }
    }


    /**
     * Get's the URL path for this servlet.
     *
     * @return the URL, must start with a / and no traling /.
     */
    @Override
    @Nonnull
    public abstract String getPathSpec();


    @Override
    public void destroy()
    {

    }


    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // When forceLogin returns false, the request is not processed any further.
        if( !LoginManager.forceLogin( request, response ) )
        {
            return;
        }

        ClientLocale.setThreadLocale( request );
        request.getSession().setAttribute( Locale.class.getName(), ClientLocale.getThreadLocale() );

        // For example, "/abc/polling_getevents" gives the ID "abc" and the event
        // "polling_getevents". Paths with one part or more than two parts, such as "/abc" or
        // "/a/b/c", leave the event null, and nothing is written.
        String path = request.getPathInfo();
        String id = null, event = null;
        if( path != null )
        {
            // remove first / if exists:
            if( path.indexOf( '/' ) == 0 )
            {
                path = path.substring( 1 );
            }
            String[] pathParts = path.split( "/" );

            // expect : /session/action
            if( pathParts.length == 2 )
            {
                id = pathParts[0];
                event = pathParts[1];
            }
        }

        if( event != null )
        {
            switch( event )
            {
                case "polling_getevents":
                    pollEvents( request, response, id );
                    break;
                case "polling_sendevent":
                    {
                        // Captured by the anonymous connection and by the computeIfAbsent lambda,
                        // so it needs a final local.
                        final String pollingID = id;
                        WebsocketConnection connection = eventHandler.getConnection( pollingID );
                        // The first send for a polling ID creates an HTTP-backed connection and
                        // registers it with the handler; later sends with that ID reuse it.
                        if( connection == null )
                        {
                            // Overrides sendEvent so every event is appended to this session's
                            // buffer under the polling ID, and the cache is recreated when it is
                            // missing.
                            connection = new WebsocketConnection( request.getSession( true ), pollingID )
                            {
                                @Override
                                public void sendEvent( String eventType, Object parameter )
                                {
                                    HashMap<String, ArrayList<WebSocketEventData>> pollingEventBuffers = getEventCache( getHttpSession() );
                                    if( pollingEventBuffers == null )
                                    {
                                        initEventCache( getHttpSession() );
                                        pollingEventBuffers = getEventCache( getHttpSession() );
                                    }
                                    // the map is shared by the session's connections and polls
                                    ArrayList<WebSocketEventData> eventList;
                                    synchronized( pollingEventBuffers )
                                    {
                                        eventList = pollingEventBuffers.computeIfAbsent( pollingID, key -> new ArrayList<WebSocketEventData>() );
                                    }
                                    synchronized( eventList )
                                    {
                                        eventList.add( new WebSocketEventData( eventType, parameter ) );
                                    }
                                }
                            };
                            eventHandler.setConnection( pollingID, connection );
                        }
                        // The request body is read as UTF-8. Events the handler sends back through
                        // the connection are buffered, so the following poll returns them in this
                        // same response together with anything queued earlier.
                        eventHandler.handleEvent( new UTF8StreamReader( request.getInputStream() ), connection );
                        pollEvents( request, response, pollingID );
                    }
                    break;

                default:
                    {
                        // the event name comes from the request path and must not be written unescaped into the HTML
                        String safeEvent = event.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
                            .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
                        String text = "<html><head><title>No handler for event '" + safeEvent + "'</title></head>\n<body><h1>500 No handler for event '"
                            + safeEvent + "'</h1></body></html>";
                        try
                        {
                            response.setContentType( "text/html" );
                            // The status and content type can no longer be changed once the
                            // response is committed, so the catch keeps the error body from being
                            // lost.
                            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                        }
                        catch( IllegalStateException e )
                        {
                            // response header send to the client and can not be replaced
                        }
                        // The body is written even when the status could not be set.
                        response.getOutputStream().write( text.getBytes( StandardCharsets.UTF_8 ) );
                    }
            }
        }
    }


    /**
     * Locking the session object makes the check and the set one step, so two concurrent callers
     * cannot each install a map and lose events put into the first one.
     */
    private void initEventCache( HttpSession session )
    {
        synchronized( session )
        {
            if( session.getAttribute( "eventCache" ) == null )
            {
                session.setAttribute( "eventCache", new HashMap<String, ArrayList<WebSocketEventData>>() );
            }
        }
    }


    /**
     * Shared with WebsocketConnection, which queues events here when its socket is closed; callers
     * must handle a null result.
     */
    @SuppressWarnings("unchecked")
    static HashMap<String, ArrayList<WebSocketEventData>> getEventCache( HttpSession session )
    {
        try
        {
            return (HashMap<String, ArrayList<WebSocketEventData>>)session.getAttribute( "eventCache" );
        }
        catch( IllegalStateException e )
        {
            // session maybe destroyed
            return null;
        }
    }


    /**
     * Drains the buffer for one polling ID into the response as a WebSocketEventDataList. An
     * unknown ID or an empty buffer yields an empty list.
     */
    private void pollEvents( HttpServletRequest req, HttpServletResponse resp, String id ) throws IOException
    {
        resp.setContentType( "application/binary-json" );

        ArrayList<WebSocketEventData> events = new ArrayList<>();
        HttpSession session = req.getSession( true );
        HashMap<String, ArrayList<WebSocketEventData>> pollingEventBuffers = getEventCache( session );
        if( pollingEventBuffers == null )
        {
            initEventCache( session );
            pollingEventBuffers = getEventCache( session );
        }
        ArrayList<WebSocketEventData> eventList;
        synchronized( pollingEventBuffers )
        {
            // Uses get rather than computeIfAbsent, so polling an unknown ID does not add an entry
            // to the map.
            eventList = pollingEventBuffers.get( id );
        }
        if( eventList != null )
        {
            // Copying and clearing under the same lock that senders use means each event goes
            // either into this response or into a later poll, never both and never neither.
            synchronized( eventList )
            {
                events.addAll( eventList );
                eventList.clear();
            }
        }

        EncodedWriter writer = new EncodedWriter( resp.getOutputStream() );
        new Json().toJson( new WebSocketEventDataList( events ), writer );
    }

}
