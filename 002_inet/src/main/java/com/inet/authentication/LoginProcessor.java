package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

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
     * Returns the login processor of the current thread.
     *
     * @return the current login processor or null
     */
    @Nullable
    public static LoginProcessor getCurrent()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the ID of the user account that is logged in by this processor.
     *
     * @return the account ID or null if no user is logged in
     */
    @Nullable
    public GUID getUserAccountID()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the login processor of the given type if this processor wraps one.
     *
     * @param type the requested type
     * @return the wrapped login processor of the type, or this processor
     */
    public LoginProcessor unwrap( Class<? extends LoginProcessor> type )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
