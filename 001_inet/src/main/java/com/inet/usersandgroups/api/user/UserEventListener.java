package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * Extension that is notified about changes of the user accounts.
 */
@InternalApi
public interface UserEventListener
{

    /**
     * Called before a user account is deleted.
     *
     * @param userAccount the account to delete
     */
    void userAccountBeforeDeleted( UserAccount userAccount );
}
