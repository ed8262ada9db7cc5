package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes a user account the current account of the thread until it is closed; closing restores the previous account.
 */
@InternalApi
public class UserAccountScope implements AutoCloseable
{

    private final GUID           previousAccountID;

    private final LoginProcessor previousLoginProcessor;

    /**
     * Make the given account the current account of the thread.
     *
     * @param accountID the ID of the account
     * @param loginProcessor the login processor of the account or null
     */
    public UserAccountScope( @Nullable GUID accountID, @Nullable LoginProcessor loginProcessor )
    {
        // The previous values are read before being overwritten so that close can put them back.
        // Nested scopes restore correctly when they are closed in reverse order.
        previousAccountID = UserManager.currentAccountIDLocal.get();
        previousLoginProcessor = LoginProcessor.getCurrent();
        UserManager.currentAccountIDLocal.set( accountID );
        LoginProcessor.setCurrent( loginProcessor );
    }

    /**
     * Make the given account the current account of the thread.
     *
     * @param accountID the ID of the account
     * @return the scope to close
     */
    @Nonnull
    public static UserAccountScope create( @Nullable GUID accountID )
    {
        // the code runs for the account, not for a login of it
        return new UserAccountScope( accountID, null );
    }

    /**
     * Restore the previous account of the thread.
     */
    @Override
    public void close()
    {
        // Both values are restored even when they were null. The inactive-allowed flag of
        // UserManager is never touched by this class.
        UserManager.currentAccountIDLocal.set( previousAccountID );
        LoginProcessor.setCurrent( previousLoginProcessor );
    }
}
