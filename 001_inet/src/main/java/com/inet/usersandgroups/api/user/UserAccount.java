package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserField;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data of a user account.
 */
@InternalApi
public class UserAccount
{

    /**
     * Returns the ID of this account.
     *
     * @return the ID
     */
    @Nonnull
    public GUID getID()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the type of this account.
     *
     * @return the account type
     */
    @Nonnull
    public UserAccountType getAccountType()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the name of this account to show to the user.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns whether this account is active.
     *
     * @return true, if active
     */
    public boolean isActive()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the permissions granted directly to this account.
     *
     * @return the permissions
     */
    @Nonnull
    public Set<Permission> getPermissions()
    {
        throw new UnsupportedOperationException( "pending" );
    }

    /**
     * Returns the value of the given field.
     *
     * @param <T> the type of the field's values
     * @param field the field
     * @return the value or null if not set
     */
    @Nullable
    public <T> T getValue( UserField<T> field )
    {
        throw new UnsupportedOperationException( "pending" );
    }
}
