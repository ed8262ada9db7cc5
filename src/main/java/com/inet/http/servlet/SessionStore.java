package com.inet.http.servlet;

import com.inet.annotations.InternalApi;
import com.inet.thread.SessionLocal;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * Util class to store the servlet request during special calls. It can be used to get access to {@link HttpServletRequest} and {@link HttpSession}
 * if could not be passed with the constructor.
 * @see com.inet.shared.servlet.ServletUtils
 */
@InternalApi
public class SessionStore {

    /**
     * Each set call replaces the whole state for the current thread.
     */
    private static final SessionLocal<SessionState> sessionStates = new SessionLocal<>();

    /**
     * Get the {@link HttpSession} if it is set with {@link #setHttpServletRequest(HttpServletRequest)} or {@link #setWebSocketSession(Session)}
     * for the current Thread.
     * @return the {@link HttpSession} bound to this request.
     */
    public static HttpSession getHttpSession() {
        SessionState state = sessionStates.get();
        if( state == null ) {
            return null;
        }
        return state.getSession();
    }

    /**
     * Get the {@link HttpServletRequest} if it is set with {@link #setHttpServletRequest(HttpServletRequest)} for the current Thread.
     * @return the {@link HttpServletRequest}
     */
    @Nullable
    public static HttpServletRequest getHttpServletRequest() {
        SessionState state = sessionStates.get();
        return state != null ? state.request : null;
    }

    /**
     * Set the {@link HttpServletRequest} for the current Thread.
     * <p/>
     * <b>The {@link #reset()} must be invoked at the end of the call.</b>
     *
     * @param request to set.
     */
    public static void setHttpServletRequest( HttpServletRequest request ) {
        SessionState state = new SessionState();
        state.request = request;
        // The address is resolved once, when the state is set, so getRemoteAddr() later needs no
        // request.
        state.resolveRemoteAddr();
        sessionStates.set( state );
    }

    /**
     * Set the {@link HttpSession} and the web socket {@link Session} for the current Thread.
     * <p/>
     * <b>The {@link #reset()} must be invoked at the end of the call.</b>
     * @param session to set.
     */
    public static void setWebSocketSession( Session session ) {
        SessionState state = new SessionState();
        // The HttpSession is read from the user properties under the class name key; it is null if
        // none was stored there.
        state.session = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
        state.webSocketSession = session;
        state.resolveRemoteAddr();
        sessionStates.set( state );
    }

    /**
     * Reset the {@link HttpServletRequest} for the current Thread.
     */
    public static void reset() {
        SessionState state = sessionStates.get();
        if( state != null ) {
            // Clears the request on the state object itself before unbinding the thread.
            state.request = null;
        }
        sessionStates.removeThreadFromSession();
    }

    /**
     * @return the IP of the remote client or null
     */
    public static String getRemoteAddr() {
        SessionState state = sessionStates.get();
        return state == null ? null : state.remoteAddr;
    }

    /**
     * Get the IP of the client of a request. The header X-Forwarded-For counts only if the request comes from a proxy
     * on this host (loopback address); its last entry is the address that this proxy saw.
     * @param request the request
     * @return the IP of the remote client
     */
    public static String getRemoteAddr( HttpServletRequest request ) {
        String ip = request.getRemoteAddr();
        String forwardedFor = request.getHeader( "X-Forwarded-For" );
        try {
            // The header counts only when the direct peer is loopback. An empty address is
            // excluded because InetAddress.getByName("") returns the loopback address.
            if( forwardedFor != null && ip != null && !ip.isEmpty() && InetAddress.getByName( ip ).isLoopbackAddress() ) {
                ip = forwardedFor.substring( forwardedFor.lastIndexOf( ',' ) + 1 ).trim();
            }
        } catch( UnknownHostException e ) {
            // not an address, so not a proxy on this host
        }
        return ip;
    }

    private static class SessionState {
        private HttpServletRequest request;
        private HttpSession session;
        private Session webSocketSession;
        private String remoteAddr;

        HttpSession getSession() {
            if( session != null ) {
                return session;
            }
            if( request == null ) {
                return null;
            }
            // Servlet getSession() creates a session when none exists, and the result is cached in
            // the state.
            session = request.getSession();
            return session;
        }

        private void resolveRemoteAddr() {
            if( request != null ) {
                remoteAddr = getRemoteAddr( request );
            } else {
                if( webSocketSession != null ) {
                    HttpSession session = getSession();
                    if( session != null ) {
                        // A web socket has no request, so the address comes from the session
                        // attribute "RemoteAddr" and is null if that attribute was never set.
                        remoteAddr = (String)session.getAttribute( "RemoteAddr" );
                    } else {
                        remoteAddr = null;
                    }
                } else {
                    remoteAddr = null;
                }
            }
        }
    }
}
