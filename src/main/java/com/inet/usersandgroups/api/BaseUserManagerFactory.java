package com.inet.usersandgroups.api;

import com.inet.annotations.InternalApi;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the base implementation of the {@link UserManager}, used if no plugin provides another one.
 */
@InternalApi
public class BaseUserManagerFactory implements UserManagerFactory
{

    @Nonnull
    @Override
    public UserManager createManager( boolean recoveryEnabled, @Nullable SearchIndexVeto accountSearchVeto )
    {
        // Each call creates a new manager with the arguments passed on unchanged.
        return new BaseUserManager( recoveryEnabled, accountSearchVeto );
    }
}
