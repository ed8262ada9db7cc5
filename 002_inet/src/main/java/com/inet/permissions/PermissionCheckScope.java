package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The account and groups whose permissions are checked.
 */
@InternalApi
public class PermissionCheckScope
{

    private final UserAccount userAccount;

    /**
     * Create a scope for the current user account.
     */
    public PermissionCheckScope()
    {
        this( UserManager.getInstance().getCurrentUserAccount() );
    }

    /**
     * Create a scope for the given user account.
     *
     * @param userAccount the account to check or null
     */
    public PermissionCheckScope( @Nullable UserAccount userAccount )
    {
        this.userAccount = userAccount;
    }

    /**
     * Returns the account to check.
     *
     * @return the account or null
     */
    @Nullable
    public UserAccount getUserAccount()
    {
        return userAccount;
    }

    /**
     * Returns the group "All users".
     *
     * @return the group or null
     */
    @Nullable
    public UserGroupInfo getAllUsersGroup()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the groups of the account to check.
     *
     * @return the groups
     */
    @Nonnull
    public List<UserGroupInfo> getUserGroups()
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
