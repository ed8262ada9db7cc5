package com.inet.http;

import com.inet.annotations.InternalApi;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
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
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        throw new UnsupportedOperationException( "pending" );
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
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Passes the session events of the servlet container on to the session listeners of the plugins.
     */
    public static class ProxySessionListener implements HttpSessionListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void sessionCreated( HttpSessionEvent se ) {
            throw new UnsupportedOperationException( "pending" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void sessionDestroyed( HttpSessionEvent se ) {
            throw new UnsupportedOperationException( "pending" );
        }
    }
}
