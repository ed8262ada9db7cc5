package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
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
        // Served at "/formlogin". LoginServlet at "/login" handles logout and the Basic login.
        return "/formlogin";
    }

    /**
     * Log in with the parameters "username" and "password" of the login form, see
     * {@link LoginManager#login(HttpServletRequest, HttpServletResponse, String)}. After the login the client is
     * redirected to the parameter "RequestPage" if given; wrong credentials are answered with 401.
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // This checks the posted credentials even when a user is already logged in. A failure
        // gives a plain 401 without a Basic challenge.
        if( LoginManager.login( req, resp, HttpServletRequest.FORM_AUTH ) )
        {
            LoginServlet.redirectToRequestPage( req, resp );
        }
        else
        {
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        }
    }
}
