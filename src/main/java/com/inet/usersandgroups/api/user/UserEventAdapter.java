package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * A {@link UserEventListener} that ignores all events. Subclasses override the events they need.
 */
@InternalApi
public abstract class UserEventAdapter implements UserEventListener
{

    @Override
    public void userAccountCreated( UserAccount userAccount )
    {
        // ignored by default
    }

    /**
     * The old and new accounts are separate snapshots, so overriding methods can compare their
     * values.
     */
    @Override
    public void userAccountChanged( UserAccount oldAccount, UserAccount newAccount )
    {
        // ignored by default
    }

    @Override
    public void userAccountBeforeDeleted( UserAccount userAccount )
    {
        // ignored by default
    }
}
