package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.shared.servlet.ServletUtils;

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

    /**
     * With the parameter "logout" the current user is logged out. Otherwise the client is logged in, see
     * {@link LoginManager#forceLogin(HttpServletRequest, HttpServletResponse)}: a client that sends no valid
     * credentials gets the answer 401 that requests them. After the login the client is redirected to the
     * parameter "RequestPage" if given.
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        // Logout is checked first. A request with both "logout" and credentials only logs out and
        // is never redirected.
        if( req.getParameter( "logout" ) != null )
        {
            LoginManager.userLoggedOut( req, resp );
            return;
        }
        // When forceLogin returns false it has already sent 401, so nothing more may be written to
        // the response.
        if( LoginManager.forceLogin( req, resp ) )
        {
            redirectToRequestPage( req, resp );
        }
    }

    /**
     * Redirect the client to the page given with the parameter "RequestPage", if any.
     *
     * @param req the request
     * @param resp the response
     * @throws IOException if the redirect fails
     */
    static void redirectToRequestPage( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        String page = req.getParameter( "RequestPage" );
        // Without "RequestPage", a successful login answers with an empty response and the default
        // status.
        if( page != null )
        {
            resp.sendRedirect( ServletUtils.createRedirectURL( req, page ) );
        }
    }
}
