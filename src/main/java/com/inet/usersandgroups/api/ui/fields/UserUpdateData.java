package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The changes to a user account sent by the user interface: the field values, the login settings and the permissions
 * to add and remove. The field definitions add their changes while they are saved, then
 * {@link com.inet.usersandgroups.api.user.UserManager#updateUserAccount(com.inet.id.GUID, UserUpdateData)} applies
 * them.
 */
@InternalApi
public class UserUpdateData
{

    /**
     * The getters return these instances themselves, so field definitions change this update in
     * place while they are saved.
     */
    private final MutableUserData     userData             = new MutableUserData();

    private final List<LoginSettings> loginSettingsToAdd    = new ArrayList<>();

    private final List<LoginSettings> loginSettingsToDelete = new ArrayList<>();

    /**
     * Permissions are kept in sets, so duplicates collapse by Permission equality. The login
     * setting lists keep duplicates and order.
     */
    private final Set<Permission>     permissionsToAdd      = new HashSet<>();

    private final Set<Permission>     permissionsToDelete   = new HashSet<>();

    /**
     * Returns the field values to change.
     *
     * @return the field values
     */
    @Nonnull
    public MutableUserData getUserData()
    {
        return userData;
    }

    /**
     * Returns the login settings to add; the list can be changed.
     *
     * @return the login settings to add
     */
    @Nonnull
    public List<LoginSettings> getLoginSettingsToAdd()
    {
        return loginSettingsToAdd;
    }

    /**
     * Returns the login settings to remove; the list can be changed.
     *
     * @return the login settings to remove
     */
    @Nonnull
    public List<LoginSettings> getLoginSettingsToDelete()
    {
        return loginSettingsToDelete;
    }

    /**
     * Returns the permissions to grant; the set can be changed.
     *
     * @return the permissions to grant
     */
    @Nonnull
    public Set<Permission> getPermissionsToAdd()
    {
        return permissionsToAdd;
    }

    /**
     * Returns the permissions to revoke; the set can be changed.
     *
     * @return the permissions to revoke
     */
    @Nonnull
    public Set<Permission> getPermissionsToDelete()
    {
        return permissionsToDelete;
    }
}
