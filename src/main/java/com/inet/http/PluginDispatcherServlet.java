package com.inet.http;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The servlet that the server mounts. It dispatches each request to the {@link PluginServlet} registered for its
 * path.
 */
@InternalApi
public class PluginDispatcherServlet extends HttpServlet {

    /**
     * The mapper of the initialized dispatcher, also used by {@link #forward(String, HttpServletRequest, HttpServletResponse)}.
     */
    private static volatile PluginServletMapper mapper;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        // The previous mapper is passed in so that servlets it already holds are not initialized a
        // second time.
        mapper = new PluginServletMapper( config, mapper );
        // the session listeners of the plugins get the session events of the servlet container
        for( HttpSessionListener listener : ServerPluginManager.getInstance().get( HttpSessionListener.class ) ) {
            // Only ProxySessionListener is registered with the container. It passes each event on
            // to the other plugin listeners, so registering them too would deliver every event
            // twice.
            if( listener instanceof ProxySessionListener ) {
                try {
                    config.getServletContext().addListener( listener );
                } catch( IllegalStateException ex ) {
                    // the dispatcher is initialized after the start of the servlet context
                    LogManager.getConfigLogger().warn( "Session listener not added: " + ex );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // mounted as default servlet the path is the servlet path, mounted under a path the path info
        String path = request.getPathInfo();
        if( path == null ) {
            path = request.getServletPath();
        }
        // the request, its client locale and the login of its session are the current ones of the thread until the request ends
        SessionStore.setHttpServletRequest( request );
        ClientLocale.setThreadLocale( request );
        LoginManager.initHttpRequest( request, response );
        // An empty path becomes "/", so the root is served by the servlet for "/".
        dispatch( path.isEmpty() ? "/" : path, request, response );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // Reads the volatile field once, so the null check and the destroy call use the same
        // mapper.
        PluginServletMapper current = mapper;
        if( current != null ) {
            // Cleared before destroying, so a dispatch meanwhile fails as not initialized instead
            // of reaching servlets being destroyed.
            mapper = null;
            current.destroyServlets();
        }
    }

    /**
     * Forwards a request to the plugin servlet of the given path.
     *
     * @param pathInfo the target path
     * @param request the request
     * @param response the response
     * @throws ServletException if an exception is thrown at target
     * @throws IOException if the content can not be accessed
     */
    public static void forward( String pathInfo, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        // Unlike service, this does not set the request, locale or login of the thread; the
        // caller's current ones stay in effect.
        dispatch( pathInfo, request, response );
    }

    /**
     * Calls the plugin servlet with the longest path spec that matches the path. A path that no servlet serves and
     * every error of the servlet is answered by the {@link ServletErrorHandler}.
     *
     * @param path the path below the dispatcher
     * @param request the request
     * @param response the response
     */
    private static void dispatch( String path, HttpServletRequest request, HttpServletResponse response ) {
        try {
            // One read of the volatile field, so a reinit during the request cannot mix two
            // mappers.
            PluginServletMapper current = mapper;
            if( current == null ) {
                throw new IllegalStateException( "The dispatcher servlet is not initialized" );
            }
            PluginServlet servlet = current.findServletByPath( path );
            // A match of the servlet for "/" may still go to the default servlet, depending on
            // path, method and parameters.
            if( servlet != null && "/".equals( servlet.getPathSpec() ) ) {
                servlet = current.selectServlet( servlet, path, request );
            }
            if( servlet == null ) {
                throw new FileNotFoundException( path );
            }
            servlet.service( new PluginServletRequest( request, servlet.getPathSpec(), path ), response );
        } catch( Throwable th ) {
            if( !ServletErrorHandler.isClientAbort( th ) ) {
                ServletErrorHandler.sendErrorPage( request, response, th );
            }
        }
    }

    /**
     * The request as the plugin servlet sees it: the servlet path is its path spec and the path info the rest of the
     * path.
     */
    private static class PluginServletRequest extends HttpServletRequestWrapper {

        private final String servletPath;

        private final String pathInfo;

        /**
         * Create the request for a plugin servlet.
         *
         * @param request the request of the dispatcher
         * @param pathSpec the path spec of the plugin servlet
         * @param path the path below the dispatcher
         */
        PluginServletRequest( HttpServletRequest request, String pathSpec, String path ) {
            super( request );
            int length = pathSpec.length();
            // Example: spec "/api" and path "/api/x" give servlet path "/api" and path info "/x";
            // path "/api" gives path info null. A spec of "/" has length 1 and never strips
            // anything.
            if( length > 1 && path.startsWith( pathSpec ) && (path.length() == length || path.charAt( length ) == '/') ) {
                servletPath = pathSpec;
                path = path.substring( length );
            } else {
                // the servlet for "/" and the default servlet get the whole path
                servletPath = "";
            }
            // Null rather than empty, as the servlet API reports a path info with nothing after
            // the servlet path.
            pathInfo = path.isEmpty() ? null : path;
        }

        @Override
        public String getServletPath() {
            return servletPath;
        }

        @Override
        public String getPathInfo() {
            return pathInfo;
        }
    }

    /**
     * Passes the session events of the servlet container on to the session listeners of the plugins.
     */
    public static class ProxySessionListener extends ExpandableHttpSessionListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void sessionCreated( HttpSessionEvent se ) {
            // The own set is updated before the plugins hear of a new session, and after they hear
            // of a destroyed one, so the session is listed while they handle it.
            super.sessionCreated( se );
            for( HttpSessionListener listener : ServerPluginManager.getInstance().get( HttpSessionListener.class ) ) {
                if( !(listener instanceof ProxySessionListener) ) {
                    listener.sessionCreated( se );
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sessionDestroyed( HttpSessionEvent se ) {
            for( HttpSessionListener listener : ServerPluginManager.getInstance().get( HttpSessionListener.class ) ) {
                if( !(listener instanceof ProxySessionListener) ) {
                    listener.sessionDestroyed( se );
                }
            }
            super.sessionDestroyed( se );
        }
    }
}
