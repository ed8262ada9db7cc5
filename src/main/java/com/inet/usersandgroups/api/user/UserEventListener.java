package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * Extension that is notified about changes of the user accounts. Registered as extension or with
 * {@link UserManager#registerListener(UserEventListener)}.
 */
@InternalApi
public interface UserEventListener
{

    /**
     * Called after a user account was created.
     *
     * @param userAccount the new account
     */
    void userAccountCreated( UserAccount userAccount );

    /**
     * Called after the data of a user account was changed: its fields, login settings, permissions or active state.
     *
     * @param oldAccount the account before the change
     * @param newAccount the account after the change
     */
    void userAccountChanged( UserAccount oldAccount, UserAccount newAccount );

    /**
     * Called before a user account is deleted.
     *
     * @param userAccount the account to delete
     */
    void userAccountBeforeDeleted( UserAccount userAccount );
}
