package com.inet.authentication;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Extension that is notified when a user has logged in.
 */
@InternalApi
@FunctionalInterface
public interface LoginListener
{

    /**
     * Called after a user has logged in.
     *
     * @param account the account of the user
     * @param processor the login processor of the login
     */
    void userLoggedIn( UserAccount account, LoginProcessor processor );
}
