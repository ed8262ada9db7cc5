package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;
import com.inet.logging.SecurityEventLog;
import com.inet.permissions.AnonymousAuthenticationProvider;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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

    /**
     * The request parameter with which a client asks to stay logged in.
     */
    public static final String STAY_LOGGED_IN = "stayloggedin";

    /**
     * The value is a JSON list of string maps. Each map needs the key "provider" with the name of
     * an installed provider.
     */
    private static final ConfigValue<String> AUTHENTICATION_SETTINGS = new ConfigValue<>( ConfigKey.AUTHENTICATION_SETTINGS );

    /**
     * Returns the descriptions of all configured authentication services.
     *
     * @return the descriptions
     */
    @Nonnull
    public static List<AuthenticationDescription> getAllAuthenticationDescriptions()
    {
        List<HashMap<String, String>> services;
        try
        {
            // The settings are parsed on every call, so configuration changes apply at once. login
            // and forceLogin call this for each request.
            services = new Json().fromJson( AUTHENTICATION_SETTINGS.get(), new JsonParameterizedType( ArrayList.class, new JsonParameterizedType( HashMap.class, String.class, String.class ) ) );
        }
        catch( JsonException e )
        {
            // Invalid JSON is logged and read as no services at all. Then login() always fails,
            // and forceLogin sends 401 without a Basic challenge.
            LogManager.getConfigLogger().error( e );
            services = new ArrayList<>();
        }
        List<AuthenticationProvider> providers = ServerPluginManager.getInstance().get( AuthenticationProvider.class );
        List<AuthenticationDescription> descriptions = new ArrayList<>();
        for( HashMap<String, String> settings : services )
        {
            // a service of a provider that is not installed is left out
            for( AuthenticationProvider provider : providers )
            {
                // Only the first provider with a matching name is used. Settings without
                // "provider" match none, since name() is never null.
                if( provider.name().equals( settings.get( "provider" ) ) )
                {
                    // A provider may return null, and then the service is dropped.
                    AuthenticationDescription description = provider.getAuthenticationDescription( settings, false, false );
                    if( description != null )
                    {
                        descriptions.add( description );
                    }
                    break;
                }
            }
        }
        // the service of the provider with the highest priority first, the configured order among equal ones
        descriptions.sort( Comparator.comparingInt( description -> -description.getProvider().getPriority() ) );
        // List.sort is stable. With priorities 1000, 500, 1000 in the configuration, both 1000
        // services come first in their configured order, then the 500 one.
        return descriptions;
    }

    /**
     * Returns whether the guest account is enabled: a guest service is configured and no user is logged in.
     *
     * @return true, if a guest can log in
     */
    public static boolean isGuestAccount()
    {
        // A logged-in user is never a guest, even when a guest service is configured.
        LoginProcessor current = LoginProcessor.getCurrent();
        if( current != null && current.getUserAccountID() != null )
        {
            return false;
        }
        // Guest services are recognized by the type of their provider, not by their name.
        return getAllAuthenticationDescriptions().stream().anyMatch( description -> description.getProvider() instanceof AnonymousAuthenticationProvider );
    }

    /**
     * Set the login processor of the current thread and of the session of the request.
     *
     * @param request the current request
     * @param loginProcessor the login processor
     */
    public static void setCurrentLoginProcessor( HttpServletRequest request, LoginProcessor loginProcessor )
    {
        // getSession() creates a session when the request has none, so a successful login always
        // leaves the processor in a session.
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
        // The key is the class name of LoginProcessor. getLoginProcessor treats a value of another
        // type under this key as no login.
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
        // A session without a processor clears the thread's user, because setCurrent(null) opens a
        // scope with no account.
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
        // getSession(false) avoids creating sessions for requests without a login. Without a
        // session the thread gets no user.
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
        // An existing login is kept without checking any credentials again.
        LoginProcessor current = LoginProcessor.getCurrent();
        if( current != null && current.getUserAccountID() != null )
        {
            return true;
        }
        // a client that stays logged in
        if( StayLoggedInHandler.handleCookie( null, request, response, true ) )
        {
            // handleCookie has already made the cookie's login current, so the listeners get the
            // current processor.
            fireUserLoggedIn( LoginProcessor.getCurrent() );
            return true;
        }
        // the credentials of the HTTP basic authentication
        if( request.getHeader( "Authorization" ) != null && login( request, response, HttpServletRequest.BASIC_AUTH ) )
        {
            return true;
        }
        // The challenge is only sent when some service accepts Basic credentials. Otherwise the
        // client gets a bare 401, and a browser shows no password dialog.
        if( getAllAuthenticationDescriptions().stream().anyMatch( description -> description.getBasicSupport() == AuthenticationDescription.BasicSupport.Yes ) )
        {
            // The realm is the application name, which the browser shows in its password dialog.
            String realm = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getApplicationName();
            response.setHeader( "WWW-Authenticate", "Basic realm=\"" + realm + "\", charset=\"UTF-8\"" );
        }
        response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        return false;
    }

    /**
     * Log in the user with the credentials of the request. The authentication services are asked in the order of
     * {@link #getAllAuthenticationDescriptions()}; the first whose provider creates a login processor with a user
     * logs the user in. The login listeners are notified and, if the parameter {@value #STAY_LOGGED_IN} is "true",
     * the client gets the cookie to stay logged in. A failed login is written to the security log.
     *
     * @param request the current request with the credentials
     * @param response the current response
     * @param authType the kind of credentials, {@link HttpServletRequest#BASIC_AUTH} for the header "Authorization"
     *            or {@link HttpServletRequest#FORM_AUTH} for the parameters of the login form
     * @return true, if the user is logged in
     */
    public static boolean login( HttpServletRequest request, HttpServletResponse response, String authType )
    {
        for( AuthenticationDescription description : getAllAuthenticationDescriptions() )
        {
            // Logins here are never for the security context. A processor without an account ID
            // counts as a failed attempt, and the next service is tried.
            LoginProcessor processor = description.getProvider().createLoginProcessor( description, authType, request, false );
            if( processor != null && processor.getUserAccountID() != null )
            {
                // The processor must be current before the listeners run, because fireUserLoggedIn
                // reads the account from the current thread.
                setCurrentLoginProcessor( request, processor );
                fireUserLoggedIn( processor );
                if( "true".equals( request.getParameter( STAY_LOGGED_IN ) ) )
                {
                    // This needs the login made current above, since handleCookie builds the
                    // cookie for the current account. The service name is stored with the device
                    // entry.
                    StayLoggedInHandler.handleCookie( description.getName(), request, response, true );
                }
                return true;
            }
        }
        // This is logged once after every service has refused, not once per service.
        SecurityEventLog.LoginFailed.log();
        return false;
    }

    /**
     * Notify the login listeners of a login of the current user.
     *
     * @param processor the login processor of the login
     */
    private static void fireUserLoggedIn( LoginProcessor processor )
    {
        // The account comes from the current thread, so callers must make the login current first.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        for( LoginListener listener : ServerPluginManager.getInstance().get( LoginListener.class ) )
        {
            listener.userLoggedIn( account, processor );
        }
    }

    /**
     * Log out the current user and fire the logout event.
     *
     * @param request the current request or null
     * @param response the current response or null
     */
    public static void userLoggedOut( @Nullable HttpServletRequest request, @Nullable HttpServletResponse response )
    {
        // This is logged even when no user is logged in.
        SecurityEventLog.UserLogout.log();
        if( request != null && response != null )
        {
            // the client no longer stays logged in
            StayLoggedInHandler.handleCookie( null, request, response, false );
        }
        // Without a request, the session comes from the SessionStore of the current thread.
        HttpSession session = request != null ? request.getSession( false ) : SessionStore.getHttpSession();
        if( session != null )
        {
            try
            {
                session.removeAttribute( LOGIN_PROCESSOR );
            }
            catch( IllegalStateException e )
            {
                // the session is invalidated already
            }
        }
        // The thread's user is cleared last, because handleCookie above compares the cookie with
        // the account that is still current.
        setCurrent( null );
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
        // A null processor opens a scope with neither account nor processor. This is how logout
        // clears the thread.
        new UserAccountScope( loginProcessor == null ? null : loginProcessor.getUserAccountID(), loginProcessor );
    }
}
