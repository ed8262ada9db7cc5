package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension that creates the implementation of the {@link UserManager}.
 */
@InternalApi
public interface UserManagerFactory
{

    /**
     * Create a user manager.
     *
     * @param recoveryEnabled true, if the manager is used in the recovery mode
     * @param accountSearchVeto the veto that controls the search index of the accounts, or null
     * @return the user manager
     */
    @Nonnull
    UserManager createManager( boolean recoveryEnabled, @Nullable SearchIndexVeto accountSearchVeto );
}
