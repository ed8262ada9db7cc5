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

    private final GUID           oldAccountID;

    private final Boolean        oldInactiveAllowed;

    private final LoginProcessor oldLoginProcessor;

    /**
     * Make the given account the current account of the thread.
     *
     * @param accountID the ID of the account
     * @param loginProcessor the login processor of the account or null
     */
    public UserAccountScope( @Nullable GUID accountID, @Nullable LoginProcessor loginProcessor )
    {
        UserManager manager = UserManager.getInstance();
        oldAccountID = manager.getCurrentUserAccountID();
        oldLoginProcessor = LoginProcessor.getCurrent();
        // the code runs on behalf of the account, so an inactive account is current, too
        oldInactiveAllowed = manager.swapCurrentAccount( accountID, Boolean.TRUE );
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
        return new UserAccountScope( accountID, null );
    }

    /**
     * Restore the previous account of the thread.
     */
    @Override
    public void close()
    {
        UserManager.getInstance().swapCurrentAccount( oldAccountID, oldInactiveAllowed );
        LoginProcessor.setCurrent( oldLoginProcessor );
    }
}
