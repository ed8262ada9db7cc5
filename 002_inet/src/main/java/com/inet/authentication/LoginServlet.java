package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.http.PluginServlet;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that handles the login and logout requests of the clients.
 */
@InternalApi
public class LoginServlet extends HttpServlet implements PluginServlet
{

    @Nonnull
    @Override
    public String getPathSpec()
    {
        return "/login";
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
