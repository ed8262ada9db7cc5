package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Manages the logins: the configured authentication services and the login processors of the sessions.
 */
@InternalApi
public class LoginManager
{

    /**
     * Returns the descriptions of all configured authentication services.
     *
     * @return the descriptions
     */
    @Nonnull
    public static List<AuthenticationDescription> getAllAuthenticationDescriptions()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns whether the guest account is enabled.
     *
     * @return true, if a guest can log in
     */
    public static boolean isGuestAccount()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Set the login processor of the current thread and of the session of the request.
     *
     * @param request the current request
     * @param loginProcessor the login processor
     */
    public static void setCurrentLoginProcessor( HttpServletRequest request, LoginProcessor loginProcessor )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the login processor that is stored in the given session.
     *
     * @param session the HTTP session
     * @return the login processor or null
     */
    @Nullable
    public static LoginProcessor getLoginProcessor( HttpSession session )
    {
        // the session keeps its login processor under the name of the class
        return (LoginProcessor)session.getAttribute( LoginProcessor.class.getName() );
    }

    /**
     * Set the user account of the current thread from the login processor of the given session.
     *
     * @param session the HTTP session
     */
    public static void initUserAccount( HttpSession session )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Set the login processor and the user account of the current thread for the given request.
     *
     * @param request the current request
     * @param response the current response
     */
    public static void initHttpRequest( HttpServletRequest request, HttpServletResponse response )
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Request a login from the client if no user is logged in.
     *
     * @param request the current request
     * @param response the current response
     * @return true, if a user is logged in
     * @throws IOException if writing to the response fails
     */
    public static boolean forceLogin( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Log out the current user and fire the logout event.
     *
     * @param request the current request or null
     * @param response the current response or null
     */
    public static void userLoggedOut( @Nullable HttpServletRequest request, @Nullable HttpServletResponse response )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
