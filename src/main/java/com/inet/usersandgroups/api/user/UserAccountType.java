package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * The type of a user account.
 */
@InternalApi
public enum UserAccountType
{
    /**
     * A user with the permissions granted to the account and its groups.
     */
    Standard,

    /**
     * An administrator, who has all permissions.
     */
    Administrator
}
