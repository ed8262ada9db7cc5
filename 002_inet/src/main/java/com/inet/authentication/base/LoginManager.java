package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.usersandgroups.api.user.UserAccountScope;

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
     * The session attribute that holds the login processor of the session.
     */
    private static final String LOGIN_PROCESSOR = LoginProcessor.class.getName();

    private static final ConfigValue<Boolean> GUEST_ACCOUNT_ENABLED = new ConfigValue<>( ConfigKey.GUEST_ACCOUNT_ENABLED );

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
        return GUEST_ACCOUNT_ENABLED.get();
    }

    /**
     * Set the login processor of the current thread and of the session of the request.
     *
     * @param request the current request
     * @param loginProcessor the login processor
     */
    public static void setCurrentLoginProcessor( HttpServletRequest request, LoginProcessor loginProcessor )
    {
        setCurrent( loginProcessor );
        setLoginProcessor( request.getSession(), loginProcessor );
    }

    /**
     * Set the login processor of a session, for example of a WebSocket connection, which has no request.
     *
     * @param session the HTTP session
     * @param loginProcessor the login processor
     */
    public static void setLoginProcessor( HttpSession session, LoginProcessor loginProcessor )
    {
        session.setAttribute( LOGIN_PROCESSOR, loginProcessor );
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
        try
        {
            Object loginProcessor = session.getAttribute( LOGIN_PROCESSOR );
            return loginProcessor instanceof LoginProcessor ? (LoginProcessor)loginProcessor : null;
        }
        catch( IllegalStateException e )
        {
            // the session is invalidated, no one is logged in with it
            return null;
        }
    }

    /**
     * Set the user account of the current thread from the login processor of the given session.
     *
     * @param session the HTTP session
     */
    public static void initUserAccount( HttpSession session )
    {
        setCurrent( getLoginProcessor( session ) );
    }

    /**
     * Set the login processor and the user account of the current thread for the given request.
     *
     * @param request the current request
     * @param response the current response
     */
    public static void initHttpRequest( HttpServletRequest request, HttpServletResponse response )
    {
        HttpSession session = request.getSession( false );
        setCurrent( session == null ? null : getLoginProcessor( session ) );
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

    /**
     * Make a login processor and the account of its user the current ones of the thread. The scope is not closed:
     * they stay until the thread leaves its session.
     *
     * @param loginProcessor the login processor or null
     */
    @SuppressWarnings( "resource" )
    private static void setCurrent( @Nullable LoginProcessor loginProcessor )
    {
        new UserAccountScope( loginProcessor == null ? null : loginProcessor.getUserAccountID(), loginProcessor );
    }
}
