package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.SessionLocal;

import javax.annotation.Nullable;

/**
 * Holds the login state of a session and performs the authentication of its user.
 */
@InternalApi
public abstract class LoginProcessor
{

    /**
     * The logger for the authentication.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Authentication" );

    /**
     * The login processor of the current thread, shared with the threads of its session.
     */
    private static final SessionLocal<LoginProcessor> CURRENT = new SessionLocal<>();

    /**
     * Returns the login processor of the current thread.
     *
     * @return the current login processor or null
     */
    @Nullable
    public static LoginProcessor getCurrent()
    {
        // Null here means the same to LoginManager as a processor whose account ID is null: no
        // user is logged in.
        return CURRENT.get();
    }

    /**
     * Set the login processor of the current thread.
     *
     * @param loginProcessor the login processor or null
     */
    public static void setCurrent( @Nullable LoginProcessor loginProcessor )
    {
        // Null is allowed and clears the processor. The current user is not touched here:
        // LoginManager changes it through a UserAccountScope.
        CURRENT.set( loginProcessor );
    }

    /**
     * Returns the ID of the user account that is logged in by this processor.
     *
     * @return the account ID or null if no user is logged in
     */
    @Nullable
    public GUID getUserAccountID()
    {
        // this processor has authenticated no user; the processors of the authentication services return the
        // account of their user
        return null;
    }

    /**
     * Returns the login processor of the given type if this processor wraps one.
     *
     * @param type the requested type
     * @return the wrapped login processor of the type, or this processor
     */
    public LoginProcessor unwrap( Class<? extends LoginProcessor> type )
    {
        // wraps no other processor
        return this;
    }
}
