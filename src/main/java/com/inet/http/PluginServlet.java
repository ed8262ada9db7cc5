package com.inet.http;

import com.inet.annotations.InternalApi;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that a plugin registers for a path. The {@link PluginDispatcherServlet} forwards the requests of that
 * path to it.
 */
@InternalApi
public interface PluginServlet {

    /**
     * Returns the path this servlet serves, for example "/public".
     *
     * @return the path spec
     */
    @Nonnull
    String getPathSpec();

    /**
     * Initializes the servlet.
     *
     * @param config the configuration of the dispatcher servlet
     * @throws ServletException if the initialization fails
     */
    void init( ServletConfig config ) throws ServletException;

    /**
     * Handles a request.
     *
     * @param request the request
     * @param response the response
     * @throws ServletException if the request can not be handled
     * @throws IOException if reading or writing fails
     */
    void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;

    /**
     * Releases the resources of the servlet.
     */
    void destroy();
}
