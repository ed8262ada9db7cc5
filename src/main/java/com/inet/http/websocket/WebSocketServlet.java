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
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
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
 * Handles WebSocket connections and the polling fallback. Incoming events are
 * passed to the {@link WebSocketEventHandler}.
 */
@InternalApi
public class WebSocketServlet implements PluginServlet, ServletRequestListener, HttpSessionListener
{

    /**
     * Name of the client hostname attribute
     */
    public static final String REMOTE_ADDR = "RemoteAddr";

    /**
     * Name of the client http header for user-agent
     */
    public static final String USER_AGENT  = "user-agent";

    /**
     * Name of the client current locale attribute
     */
    public static final String CURRENT_LOCALE  = "currentlocale";

    /**
     * Shared with WebSocketEventHandler for access and error logging of events.
     */
    static final Logger log = LogManager.getLogger( "Webserver" );

    /** the event handler used by this servlet */
    protected WebSocketEventHandler eventHandler;

    /**
     * Creates a new instance of the WebSocketServlet
     *
     * @param eventHandler The event handler used by this servlet
     * @param spm The plugin manager of the servlet that will registered to
     *        normal servlet handling
     */
    public WebSocketServlet( WebSocketEventHandler eventHandler, ServerPluginManager spm )
    {
        this.eventHandler = eventHandler;
        registerListeners( spm );
    }

    /**
     * Registers Listeners at the {@link ServerPluginManager}.
     *
     * @param manager PluginManager the plugin manager to register the listeners
     */
    void registerListeners( ServerPluginManager manager )
    {
        manager.register( HttpSessionListener.class, this );
        manager.register( ServletRequestListener.class, this );
        // The ping event is always available, whichever plugins are loaded.
        manager.register( WebSocketEvent.class, new PingWebSocketEvent() );
    }

    /**
     * init Method for the WebSocket Servlet.
     *
     * @param config {@link ServletConfig}
     * @throws ServletException Error while registering the endpoints.
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        ServletContext servletContext = config.getServletContext();
        // The standard servlet-context attribute under which a JSR 356 container publishes itself;
        // without it no endpoints are added and only the polling fallback works.
        Object container = servletContext.getAttribute( "javax.websocket.server.ServerContainer" );
        if( container instanceof ServerContainer )
        {
            try
            {
                ((ServerContainer)container).addEndpoint( new WebSocketServerEndpoint( getPathSpec() ) );

                // a second endpoint under the public path that uses the anonymous endpoint class
                ((ServerContainer)container)
                    .addEndpoint( new WebSocketServerEndpoint( "/public" + getPathSpec() )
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
                log.error( e );
            }
        }
    }

    /**
     * ServletRequestListener Method for the WebSocket Servlet.
     *
     * @param sre {@link ServletRequestEvent} related to the request
     */
    @Override
    public void requestInitialized( ServletRequestEvent sre )
    {
        HttpServletRequest request = (HttpServletRequest)sre.getServletRequest();
        // check if this is a websocket request
        if( !request.getServletPath().startsWith( getPathSpec() ) && !request.getServletPath().startsWith( "/public" + getPathSpec() ) )
        {
            return;
        }

        // get or create the session
        HttpSession httpSession = request.getSession();
        // get the current locale from the request params
        String currentLocale = request.getParameter( CURRENT_LOCALE );

        // set the current locale here
        Locale locale = null;
        // An explicit currentlocale parameter takes priority over the request's own locale; an
        // empty or unparsable value falls back to the request.
        if( currentLocale != null && !currentLocale.isEmpty() )
        {
            locale = LocaleUtils.valueOf( currentLocale );
        }
        if( locale != null )
        {
            ClientLocale.setThreadLocale( locale );
        }
        else
        {
            ClientLocale.setThreadLocale( request );
        }
        httpSession.setAttribute( Locale.class.getName(), ClientLocale.getThreadLocale() );

        // the IP-Addr should be determined if possible
        String remoteAddress = SessionStore.getRemoteAddr( request );
        httpSession.setAttribute( REMOTE_ADDR, remoteAddress );
        httpSession.setAttribute( USER_AGENT, request.getHeader( "user-agent" ) );

        // create a login processor if none is set for this thread
        if( LoginProcessor.getCurrent() == null )
        {
            LoginManager.initHttpRequest( request, new NopHttpServletResponse() );
        }
    }

    /**
     * ServletRequestListener Method for the WebSocket Servlet. This method does
     * nothing.
     *
     * @param sre {@link ServletRequestEvent} related to the request
     */
    @Override
    public void requestDestroyed( ServletRequestEvent sre )
    {
    }

    /**
     * HttpSessionListener Method for the WebSocket Servlet.
     *
     * @param se {@link HttpSessionEvent} related to the session
     */
    @Override
    public void sessionCreated( HttpSessionEvent se )
    {
        initEventCache( se.getSession() );
    }

    /**
     * HttpSessionListener Method for the WebSocket Servlet.
     *
     * @param se {@link HttpSessionEvent} related to the session
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void sessionDestroyed( HttpSessionEvent se )
    {
        HttpSession session = se.getSession();
        // Each key in the session's event cache is a polling id that had a polling connection, so
        // destroying the session closes all of them.
        HashMap<String, List<WebSocketEventData>> map = (HashMap<String, List<WebSocketEventData>>)session
                .getAttribute( "eventCache" );
        if( map != null )
        {
            for( String pollingID : map.keySet() )
            {
                eventHandler.connectionClosed( pollingID );
            }
        }
    }

    /**
     * Gets the path of the {@link WebSocketEventHandler} of this servlet.
     *
     * @return the path spec
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return eventHandler.getPath();
    }

    /**
     * Servlet Destroy Method
     */
    @Override
    public void destroy()
    {
    }

    /**
     * Handles the requests of the polling client: requesting events and
     * sending events.
     *
     * @param request the servlet request
     * @param response the servlet response
     * @throws IOException if an error occurs while sending to client
     * @throws ServletException if an error occurs while handling the request
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
                                                                                     IOException
    {
        // Polling requests set the locale from the request only; the currentlocale parameter is
        // applied only in requestInitialized.
        ClientLocale.setThreadLocale( request );
        request.getSession().setAttribute( Locale.class.getName(), ClientLocale.getThreadLocale() );

        String pathInfo = request.getPathInfo();
        if( pathInfo == null )
        {
            return;
        }
        if( pathInfo.indexOf( '/' ) == 0 )
        {
            pathInfo = pathInfo.substring( 1 );
        }
        // Expects exactly two segments, "pollingID/command"; any other shape returns an empty
        // response.
        String[] paths = pathInfo.split( "/" );
        if( paths.length != 2 )
        {
            return;
        }
        String pollingID = paths[0];
        String cmd = paths[1];

        switch( cmd )
        {
            // get all events for this pollingID an write them as JSON to the response
            case "polling_getevents" :
                writeEvents( request, response, pollingID );
                break;
            // receive an event as JSON, process it and return all events for this pollingID as JSON
            case "polling_sendevent" :
                // The first polling_sendevent for an id creates a connection whose sendEvent puts
                // events into the session cache rather than a socket; they are sent with the next
                // response.
                WebsocketConnection connection = eventHandler.getConnection( pollingID );
                if( connection == null )
                {
                    // create a WebsocketConnection for the polling connection
                    connection = new WebsocketConnection( request.getSession( true ), pollingID )
                    {
                        @Override
                        public void sendEvent( String event, Object eventData )
                        {
                            // add the events to the eventCache of the HttpSession
                            HashMap<String, ArrayList<WebSocketEventData>> map = getEventCache( getHttpSession() );
                            if( map == null )
                            {
                                initEventCache( getHttpSession() );
                                map = getEventCache( getHttpSession() );
                            }
                            // The map is shared by the session's connections and polls, so it is
                            // locked while a list is looked up or added.
                            ArrayList<WebSocketEventData> list;
                            synchronized( map )
                            {
                                list = map.computeIfAbsent( pollingID, id -> new ArrayList<WebSocketEventData>() );
                            }
                            // Locks the list itself because writeEvents drains it under the same
                            // lock.
                            synchronized( list )
                            {
                                list.add( new WebSocketEventData( event, eventData ) );
                            }
                        }
                    };
                    eventHandler.connectionOpened( pollingID, connection );
                }
                // handle the event
                eventHandler.handleEvent( new UTF8StreamReader( request.getInputStream() ), connection );
                // write all events for this pollingID as JSON to the response
                writeEvents( request, response, pollingID );
                break;
            default :
                // respond an simple error if there is no handler for the event
                String htmlCmd = escapeHtml( cmd );
                String errorStr = "<html><head><title>No handler for event '" + htmlCmd
                                  + "'</title></head>\n<body><h1>500 No handler for event '" + htmlCmd
                                  + "'</h1></body></html>";
                try
                {
                    response.setContentType( "text/html" );
                    response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
                }
                catch( IllegalStateException e )
                {
                    // ignore
                }
                response.getOutputStream().write( errorStr.getBytes( StandardCharsets.UTF_8 ) );
                break;
        }
    }

    private static String escapeHtml( String text )
    {
        StringBuilder builder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '&' :
                    builder.append( "&amp;" );
                    break;
                case '<' :
                    builder.append( "&lt;" );
                    break;
                case '>' :
                    builder.append( "&gt;" );
                    break;
                case '"' :
                    builder.append( "&quot;" );
                    break;
                case '\'' :
                    builder.append( "&#39;" );
                    break;
                default :
                    builder.append( c );
            }
        }
        return builder.toString();
    }

    private void initEventCache( HttpSession session )
    {
        // synchronize on the session so that the cache is created only once
        synchronized( session )
        {
            if( session.getAttribute( "eventCache" ) == null )
            {
                session.setAttribute( "eventCache", new HashMap<String, List<WebSocketEventData>>() );
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    static HashMap<String, ArrayList<WebSocketEventData>> getEventCache( HttpSession session )
    {
        try
        {
            return (HashMap<String, ArrayList<WebSocketEventData>>)session.getAttribute( "eventCache" );
        }
        catch( IllegalStateException e )
        {
            return null;
        }
    }

    @SuppressWarnings( "resource" )
    private void writeEvents( HttpServletRequest request, HttpServletResponse response, String pollingID )
            throws IOException
    {
        response.setContentType( "application/binary-json" );
        ArrayList<WebSocketEventData> events = new ArrayList<WebSocketEventData>();
        HttpSession session = request.getSession( true );
        HashMap<String, ArrayList<WebSocketEventData>> map = getEventCache( session );
        if( map == null )
        {
            initEventCache( session );
            // If the session is already invalid, the second lookup still returns null and map.get
            // below would throw.
            map = getEventCache( session );
        }
        ArrayList<WebSocketEventData> eventList;
        synchronized( map )
        {
            eventList = map.get( pollingID );
        }
        if( eventList != null )
        {
            // Copies and clears under the lock so each queued event is delivered exactly once,
            // even if handlers add events concurrently.
            synchronized( eventList )
            {
                events.addAll( eventList );
                eventList.clear();
            }
        }
        EncodedWriter writer = new EncodedWriter( response.getOutputStream() );
        // An empty list is still written, so a poll always gets a well-formed reply.
        new Json().toJson( new WebSocketEventDataList( events ), writer );
    }
}
