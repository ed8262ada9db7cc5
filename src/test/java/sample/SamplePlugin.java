/*
 * A sample plugin: registerExtension hands two servlets, three websocket events and an error page
 * provider to the plugin manager, and init only sets a flag. Because TextServlet writes that flag
 * into every response, a request shows whether init ran after registration. The servlets and
 * events answer with plain text built from request parameters, thread-bound client data and the
 * current login.
 */
package sample;

import com.inet.authentication.LoginProcessor;
import com.inet.error.BaseErrorCode;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plugin that the tests pack into a plugin archive: it serves "/sample" and "/sample/deep" once it is initialized,
 * answers the websocket events "sum", "client" and "secret" and sends the error page of requests with the header
 * "X-Sample-Error".
 */
@PluginInfo( id = "sample", group = "example", version = "1.0", description = "A sample plugin", icon = "sample/icon.png" )
public class SamplePlugin implements ServerPlugin {

    /**
     * False until init runs; written by init and read by each TextServlet response.
     */
    private boolean initialized;

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // The two path specs overlap, and each response starts with its pathSpec, so a request
        // shows which servlet took it.
        spm.register( PluginServlet.class, new TextServlet( "/sample" ) );
        spm.register( PluginServlet.class, new TextServlet( "/sample/deep" ) );
        // Each event is told apart by the name returned from getEventName.
        spm.register( WebSocketEvent.class, new SumEvent() );
        spm.register( WebSocketEvent.class, new ClientEvent() );
        spm.register( WebSocketEvent.class, new SecretEvent() );
        spm.register( ServletErrorHandlerProvider.class, new ErrorPage() );
    }

    @Override
    public void init( ServerPluginManager spm ) {
        // The servlets report this flag, so a response with false means the request was served
        // before init.
        initialized = true;
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    /**
     * Answers with its path spec, the path info, whether the plugin is initialized and, for a "locale" parameter, the
     * client locale; creates a session on request.
     */
    private class TextServlet implements PluginServlet {

        /**
         * Echoed back as the first word of every response.
         */
        private final String pathSpec;

        TextServlet( String pathSpec ) {
            this.pathSpec = pathSpec;
        }

        @Override
        public String getPathSpec() {
            return pathSpec;
        }

        @Override
        public void init( ServletConfig config ) {
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            // With a "session" parameter, a session is created before any answer is written.
            if( request.getParameter( "session" ) != null ) {
                request.getSession( true );
            }
            // Only when handleUnautorized returns true does service stop here without a body;
            // otherwise the normal text is written even without a login.
            if( request.getParameter( "login" ) != null && LoginProcessor.getCurrent() == null
                && ServletErrorHandler.handleUnautorized( request, response ) ) {
                return;
            }
            // For example, a request to "/sample/deep" with path info "/x" after init gives
            // "/sample/deep /x true"; a null path info appears as "null".
            String text = pathSpec + " " + request.getPathInfo() + " " + initialized;
            if( request.getParameter( "locale" ) != null ) {
                // Appends the locale bound to the current thread, so the text reads, for example,
                // "/sample null true de".
                text += " " + ClientLocale.getThreadLocale();
            }
            // Only the body is written, as UTF-8 bytes; no content type is set.
            response.getOutputStream().write( text.getBytes( StandardCharsets.UTF_8 ) );
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * Answers the sum of the numbers.
     */
    public static class SumEvent extends WebSocketEvent<List<Integer>> {

        @Override
        public String getEventName() {
            return "sum";
        }

        @Override
        public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, List<Integer> payload ) {
            // An empty list sums to 0 and [1, 2, 3] to 6; int overflow wraps around, and a null
            // element fails when it is unboxed.
            int sum = 0;
            for( Integer value : payload ) {
                sum += value;
            }
            connection.sendEvent( "sum", sum );
        }
    }

    /**
     * Answers the locale, the client address and whether the session of the store is the connection's.
     */
    public static class ClientEvent extends WebSocketEvent<Void> {

        @Override
        public String getEventName() {
            return "client";
        }

        @Override
        public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, Void payload ) {
            connection.sendEvent( "client", ClientLocale.getThreadLocale() + " " + SessionStore.getRemoteAddr() + " "
                                            + (SessionStore.getHttpSession() == connection.getActiveHttpSession()) );
        }
    }

    /**
     * Answers the login of the connection; needs a login.
     */
    public static class SecretEvent extends WebSocketEvent<Void> {

        @Override
        public String getEventName() {
            return "secret";
        }

        @Override
        public void handle( WebSocketEventHandler eventHandler, WebsocketConnection connection, Void payload ) {
            LoginProcessor login = LoginProcessor.getCurrent();
            // Without a login the event is refused with an AccessDeniedException and nothing is
            // sent.
            if( login == null ) {
                throw new AccessDeniedException( BaseErrorCode.IllegalPath, null );
            }
            // The reply is the simple class name of the login processor followed by the user
            // account ID.
            connection.sendEvent( "secret", login.getClass().getSimpleName() + " " + login.getUserAccountID() );
        }
    }

    /**
     * The error page of requests with the header "X-Sample-Error".
     */
    public static class ErrorPage implements ServletErrorHandlerProvider {

        @Override
        public int priority( HttpServletRequest request, HttpServletResponse response, Throwable th ) {
            // Gives 20 when the header is present and -1 otherwise, so the header alone decides
            // this provider's priority.
            return request.getHeader( "X-Sample-Error" ) != null ? 20 : -1;
        }

        @Override
        public void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable th ) {
            try {
                // Status 503 and a body holding th's toString let a test check that this page, and
                // not another, answered.
                response.setStatus( 503 );
                response.getOutputStream().write( ("sample error page: " + th).getBytes( StandardCharsets.UTF_8 ) );
            } catch( IOException e ) {
                // sendErrorPage cannot throw IOException, so a failed write is rethrown unchecked.
                throw new RuntimeException( e );
            }
        }
    }
}
