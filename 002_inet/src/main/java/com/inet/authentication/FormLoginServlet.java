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
 * Servlet that handles the login requests of the login form.
 */
@InternalApi
public class FormLoginServlet extends HttpServlet implements PluginServlet
{

    @Nonnull
    @Override
    public String getPathSpec()
    {
        return "/formlogin";
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
