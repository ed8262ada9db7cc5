package com.inet.process;

import com.inet.http.PluginDispatcherServlet;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.plugin.ServerPluginManager;

import java.io.File;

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
        if( ProcessStarter.start( ServerMain.class, args, null ) ) {
            return;
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.loadPlugins( new InetcoreServerPlugin(), new File( System.getProperty( "plugins.dir", "plugins" ) ) );
        int port = Integer.getInteger( "server.port", spm.getSingleInstance( ApplicationDescription.class ).getDefaultPort() );

        Server server = new Server( port );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.addServlet( new ServletHolder( new PluginDispatcherServlet() ), "/*" );
        WebSocketServerContainerInitializer.configure( context, null );
        server.setHandler( context );
        server.start();
        server.join();
    }
}
