package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * A connection of a client to the WebSocket.
 * <p>
 * Each connection consists either of information about a <i>websocket</i>, this is the normal way if the client
 * supports it. It can also be based on HTTP <i>polling</i>, if the client does not support WebSocket, i.e. the
 * client repeatedly calls the server in order to poll for new messages.
 * In order to differentiate HTTP connections that work independently, a <i>polling ID</i> is used.
 */
@InternalApi
public class WebsocketConnection
{

  private Session session;

  private HttpSession httpSession;

  private String pollingID;

  /*
   * Objects that are closed together with this connection.
   */
  private final List<Closeable> closeables = new ArrayList<>();

  /**
   * Constructor for Websocket Connections
   *
   * @param session The WebSocket Session
   * @param pollingID An ID to identify different clients using same HttpSession
   */
  public WebsocketConnection( Session session, String pollingID )
  {
    this.session = session;
    this.pollingID = pollingID;
  }

  /**
   * Constructor for polling connections
   *
   * @param httpSession The HttpSession
   * @param pollingID An ID to identify different clients using same HttpSession
   */
  public WebsocketConnection( HttpSession httpSession, String pollingID )
  {
    this.httpSession = httpSession;
    this.pollingID = pollingID;
  }

  /**
   * @return the pollingID that identifies the client.
   */
  public String getPollingID()
  {
    return pollingID;
  }

  /**
   * @return the websocket Session. If this method returns <code>null</code> this connection has no Websocket.
   */
  public Session getSession()
  {
    return session;
  }

  /**
   * @return the HttpSession for the Websocket. If this session <code>null</code> it is a Websocket connection.
   */
  public HttpSession getHttpSession()
  {
    return httpSession;
  }

  /**
   * @return either the normal HttpSession or the HttpSession provided by the WebSocket
   */
  public HttpSession getActiveHttpSession()
  {
    // The polling HttpSession takes precedence; the result is null when neither session is set, or
    // when the websocket has none stored.
    if( httpSession != null )
    {
      return httpSession;
    }
    if( session != null )
    {
      // A websocket connection holds no HttpSession of its own; the one it belongs to is kept in
      // the session's user properties, keyed by the HttpSession class name.
      return (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
    }
    return null;
  }

  /**
   * Send an event to the client.
   * <p>
   * If the connection support WebSocket it will be send directly async, otherwise it is stored in a cache and the
   * client will receive it from polling.
   *
   * @param name the name of the event
   * @param data for the client. should be an object that can be transformed to JSON with Json.toJson
   */
  public void sendEvent( String name, Object data )
  {
    // Written in the shape of an HTTP 1.1 access log line, with -1 in place of status and size; only for a websocket.
    if( WebSocketServlet.log.isInfo() && getSession() != null )
    {
      // like a HTTP 1.1 log
      URI uri = getSession().getRequestURI();
      HttpSession wsSession = getActiveHttpSession();
      String message = wsSession.getAttribute( WebSocketServlet.REMOTE_ADDR )
          + " \"WSOUT " + name + "@" + uri.getPath() + " " + uri.getScheme().toUpperCase() + "/" + getSession().getProtocolVersion() + "\""
          + " -1 -1 \"" + getPollingID() + "\" \"" + wsSession.getAttribute( WebSocketServlet.USER_AGENT ) + "\"";
      WebSocketServlet.log.info( message );
    }
    final WebSocketEventData event = new WebSocketEventData( name, data );
    FastByteArrayOutputStream fbaos = new FastByteArrayOutputStream();
    try (EncodedWriter w = new EncodedWriter( fbaos ))
    {
      new Json().toJson( event, w );
    }
    catch( IOException e )
    {
      // Serialization failed, so an "error" event with a readable message is sent instead and the
      // original event is dropped.
      WebSocketServlet.log.error( e );
      sendEvent( "error", StringFunctions.getUserFriendlyErrorMessage( e ) );
      return;
    }
    if( session != null && session.isOpen() )
    {
      // An open websocket gets the JSON as one asynchronous binary frame; the call returns without
      // waiting for delivery.
      session.getAsyncRemote().sendBinary( ByteBuffer.wrap( fbaos.toByteArray() ) );
    }
    else
    {
      // The websocket is closed or this is a polling connection, so the event is queued in the HttpSession's event
      // cache under this client's polling ID, and the client receives it by polling instead.
      HttpSession httpSession = getActiveHttpSession();
      HashMap<String, ArrayList<WebSocketEventData>> cache = WebSocketServlet.getEventCache( httpSession );
      String pollingID = session == null ? getPollingID() : WebSocketEndpoint.getPollingIDFromSession( session );
      if( pollingID != null && cache != null )
      {
        ArrayList<WebSocketEventData> collection;
        synchronized( cache )
        {
          collection = cache.computeIfAbsent( pollingID, id -> new ArrayList<>() );
        }
        // Adds lock the list itself, so any code that reads or drains this list must synchronize
        // on the same list.
        synchronized( collection )
        {
          collection.add( event );
        }
      }
    }
  }

  /**
   * Should be called on each call from browser client to have the correct locale.
   */
  public void setSessionLocale()
  {
    // The websocket locale wins when both sessions are set.
    if( session != null )
    {
      Locale locale = WebSocketEndpoint.getLocaleFromSession( this.session );
      ClientLocale.setThreadLocale( locale );
    }
    else if( httpSession != null )
    {
      // The polling variant reads the attribute named after the Locale class; a missing value or
      // one that is not a Locale leaves the thread's locale unchanged.
      Object objLocale = httpSession.getAttribute( Locale.class.getName() );
      if( objLocale instanceof Locale )
      {
        ClientLocale.setThreadLocale( (Locale)objLocale );
      }
    }
  }

  // closes all registered closeables, errors are ignored
  void closeAll()
  {
    // Every closeable is tried even if an earlier one fails; the list is not emptied, so a second
    // call closes them all again.
    for( Closeable closeable : closeables )
    {
      try
      {
        closeable.close();
      }
      catch( IOException ignored )
      {
        // ignore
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
