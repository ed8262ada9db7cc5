package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.permissions.AnonymousLoginProcessor;
import com.inet.thread.SessionLocal;

import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

/**
 * The WebSocket endpoint under the "/public" path, whose connections are authenticated as guest account.
 */
@InternalApi
public class AnonymousWebSocketEndpoint extends WebSocketEndpoint {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen( Session session, EndpointConfig config ) {
        // as the AnonymousServlet: without the guest account, or with a logged in user, the connection is a normal one
        HttpSession httpSession = (HttpSession)session.getUserProperties().get( HttpSession.class.getName() );
        // Must run before isGuestAccount, which reads the login bound to the current thread.
        LoginManager.initUserAccount( httpSession );
        try {
            if( LoginManager.isGuestAccount() ) {
                LoginProcessor currentLoginProcessor = LoginManager.getLoginProcessor( httpSession );
                if( currentLoginProcessor != null ) {
                    // Unwrapping lets a wrapped AnonymousLoginProcessor count as present, so it is
                    // not replaced.
                    currentLoginProcessor = currentLoginProcessor.unwrap( AnonymousLoginProcessor.class );
                }
                if( !(currentLoginProcessor instanceof AnonymousLoginProcessor) ) {
                    LoginManager.setLoginProcessor( httpSession, new AnonymousLoginProcessor() );
                }
            }
        } finally {
            // the login of the session does not stay with the thread
            SessionLocal.allRemoveThreadFromSession();
        }
        // Runs after the thread cleanup, so the base handshake does not see this login on the
        // thread.
        super.onOpen( session, config );
    }
}
