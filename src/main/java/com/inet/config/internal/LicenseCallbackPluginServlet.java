package com.inet.config.internal;

import com.inet.annotations.InternalApi;
import com.inet.http.PluginServlet;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that receives the callback of a license request. This application sends no license requests, so no
 * callback is expected: every request is refused and nothing is stored.
 */
@InternalApi
public class LicenseCallbackPluginServlet extends HttpServlet implements PluginServlet {

    @Nonnull
    @Override
    public String getPathSpec() {
        return "/licensecallback";
    }

    /**
     * Overriding service rather than doGet or doPost answers every HTTP method the same way.
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        // Answered with 403 without reading the request, so nothing is stored.
        resp.sendError( HttpServletResponse.SC_FORBIDDEN, "No license request is pending" );
    }
}
