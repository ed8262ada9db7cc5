package com.inet.process;

import com.inet.config.ConfigurationManager;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocal;

import java.io.File;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Starts the server: the restartable process of {@link ProcessStarter}, the plugins and the embedded web server.
 * Settings: the system properties "server.port" and "plugins.dir".
 */
public class ServerMain {

    /**
     * Start the server.
     *
     * @param args arguments of the main
     * @throws Exception if the web server can not be started
     */
    public static void main( String[] args ) throws Exception {
        // True means this process only watches the child, so the server must not start here as
        // well.
        if( ProcessStarter.start( ServerMain.class, args, ConfigurationManager.DEFAULT_CONFIGURATION ) ) {
            return;
        }
        // Integer.getInteger gives null if the property is missing or not a number, so start falls
        // back to the application's default port. join blocks until the server stops.
        start( Integer.getInteger( "server.port" ), new File( System.getProperty( "plugins.dir", "plugins" ) ) ).join();
    }

    /**
     * Load the plugins and start the web server.
     *
     * @param port the port, 0 for any free port, null for the default port of the application
     * @param pluginsDir the folder with the plugins
     * @return the started web server
     * @throws Exception if the web server can not be started
     */
    static Server start( @Nullable Integer port, File pluginsDir ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The plugins are loaded first because the default port and the request listeners below
        // come from them.
        spm.loadPlugins( new InetcoreServerPlugin(), pluginsDir );
        if( port == null ) {
            // Reached only when no port was given. 0 stays 0 and lets the system pick a free port.
            port = spm.getSingleInstance( ApplicationDescription.class ).getDefaultPort();
        }

        Server server = new Server( port );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        // the values of a request's thread, such as its login, do not pass on to the next request of the thread
        context.addEventListener( new ServletRequestListener() {
            @Override
            public void requestDestroyed( ServletRequestEvent sre ) {
                SessionStore.reset();
                SessionLocal.allRemoveThreadFromSession();
                ClientLocale.setThreadLocale( (Locale)null );
            }
        } );
        // the request listeners of the plugins see every request, the WebSocket handshakes too
        for( ServletRequestListener listener : spm.get( ServletRequestListener.class ) ) {
            context.addEventListener( listener );
        }
        ServletHolder dispatcher = new ServletHolder( new PluginDispatcherServlet() );
        dispatcher.setInitOrder( 0 ); // initialized while the context starts, so that it can add the session listener
        // the default servlet: the servlet path of a request is its whole path, as the listeners expect
        context.addServlet( dispatcher, "/" );
        // WebSocket support must be configured on the context before the server starts.
        WebSocketServerContainerInitializer.configure( context, null );
        server.setHandler( context );
        try {
            server.start();
        } catch( Exception ex ) {
            // the started threads of the server, such as those of its pool, would keep the process alive
            server.stop();
            // The original start failure is rethrown after stopping, so the caller sees why the
            // start failed.
            throw ex;
        }
        return server;
    }
}
