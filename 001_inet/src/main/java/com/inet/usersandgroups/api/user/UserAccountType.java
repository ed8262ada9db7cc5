package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * The type of a user account.
 */
@InternalApi
public enum UserAccountType
{
    /**
     * An administrator, who has all permissions.
     */
    Administrator
}
