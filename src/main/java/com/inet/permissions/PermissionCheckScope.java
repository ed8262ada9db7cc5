package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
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
        // The current account is taken once, here. Later changes of the current user do not affect
        // this scope.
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
        return UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ALLUSERS );
    }

    /**
     * Returns the groups of the account to check.
     *
     * @return the groups
     */
    @Nonnull
    public List<UserGroupInfo> getUserGroups()
    {
        List<UserGroupInfo> groups = new ArrayList<>();
        if( userAccount == null )
        {
            // Without an account there are no groups. The result is an empty list, never null.
            return groups;
        }
        // the groups that have the account among the members of their index; "All users" is not one of them
        UserGroupManager manager = UserGroupManager.getInstance();
        // Groups are found through the search index by the account ID in their "members" field, so
        // the result follows the state of the index.
        for( GUID groupID : manager.getSearchEngine().simpleSearch( new SearchCommand( "members", SearchTermOperator.Equals, userAccount.getID() ) ) )
        {
            UserGroupInfo group = manager.getGroup( groupID );
            // A group that the index still lists but the manager no longer returns is skipped.
            if( group != null )
            {
                groups.add( group );
            }
        }
        return groups;
    }
}
