package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ServiceUnavailableException;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checker for permissions of the system target.
 *
 */
@InternalApi
public class SystemPermissionChecker {

    /**
     * The System permissions are enabled or disabled
     */
    public static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED = new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    /**
     * Feature name mapped to the permissions that grant it. Each registration appends one entry,
     * so a feature is granted if any of its registered permissions is held.
     */
    private static final ConcurrentHashMap<String, Permission[]> sharedPermissions = new ConcurrentHashMap<>();

    private SystemPermissionChecker() {
    }

    /**
     * Return true if the default security context has the configuration permission.
     *
     * @return true if the default security context has the configuration permission
     */
    public static boolean isAdministrator() {
        return checkAccess( Permission.CONFIGURATION );
    }

    /**
     * Return true if this application can access the accessPermission.
     *
     * @param accessPermission side independent permission to access a feature or target
     * @return true if this application can access the accessPermission.
     */
    public static boolean checkAccess( Permission accessPermission ) {
        return hasAnyPermission( new PermissionCheckScope(), accessPermission );
    }

    /**
     * Return true if this application can access one of the accessPermissions.
     *
     * @param accessPermissions list of side independent permission to access a feature or target
     * @return true if this application can access the accessPermission.
     */
    public static boolean checkAccess( Permission... accessPermissions ) {
        return hasAnyPermission( new PermissionCheckScope(), accessPermissions );
    }

    /**
     * Register a shared feature for the system target.
     *
     * @param sharedFeature     used by{@link #checkSharedAccess}
     * @param accessPermissions the required system permissions for the shared feature
     */
    public static void registerSharedPermission( String sharedFeature, Permission accessPermissions ) {
        // The get, copy and put are not atomic as a group. Two registrations for the same feature
        // running at once can lose one of the appended permissions.
        Permission[] permissions = sharedPermissions.get( sharedFeature );
        if( permissions == null ) {
            permissions = new Permission[1];
        } else {
            // A copy is made instead of growing the array in place, so a reader holding the old
            // array never sees a half-filled slot.
            permissions = Arrays.copyOf( permissions, permissions.length + 1 );
        }
        permissions[permissions.length - 1] = accessPermissions;
        sharedPermissions.put( sharedFeature, permissions );
    }

    /**
     * Shared features can or must be accessed with different systems. The {@link #checkSharedAccess} checks the
     * configuration of the current system to allow or deny the shared feature.
     *
     * @param sharedFeature registered shared feature, see {@link #registerSharedPermission}
     * @return true if the current server / client can access the shared feature
     */
    public static boolean checkSharedAccess( String sharedFeature ) {
        // An unregistered feature yields null, and hasAnyPermission then denies access unless
        // system permissions are disabled.
        return hasAnyPermission( new PermissionCheckScope(), sharedPermissions.get( sharedFeature ) );
    }

    /**
     * Check if the given userID has one of any system permission
     *
     * @param userID               of the account to check
     * @param systemPermission the system permissions
     * @return if the userID has one of any system permission
     */
    public static boolean hasAnyPermission( GUID userID, Permission... systemPermission ) {
        // The account is looked up by ID. If it is not found, the scope has no account and only
        // the "All users" group can grant the permission.
        return hasAnyPermission( UserManager.getInstance().getUserAccount( userID ), systemPermission );
    }

    /**
     * Check if the given UserAccount has one of any system permission
     *
     * @param userAccount     UserAccount of the account to check
     * @param systemPermission the system permissions
     * @return if the userID has one of any system permission
     */
    public static boolean hasAnyPermission( UserAccount userAccount, Permission... systemPermission ) {
        return hasAnyPermission( new PermissionCheckScope( userAccount ), systemPermission );
    }

    /**
     * Check if the given scope has one of any system permission.
     *
     * @param scope            The scope to check
     * @param systemPermission the system permissions
     * @return if the UserAccount has one of any system permission
     */
    public static boolean hasAnyPermission( PermissionCheckScope scope, Permission... systemPermission ) {
        // With system permissions disabled, every check passes. This comes before the null checks,
        // so even a null scope or an empty permission list returns true.
        if( !SYSTEMPERMISSION_ENABLED.get().booleanValue() ) {
            return true;
        }
        if( scope == null || systemPermission == null || systemPermission.length == 0 ) {
            return false;
        }
        UserAccount userAccount = scope.getUserAccount();
        // An active administrator account is granted everything without looking at its permission
        // sets.
        if( userAccount != null && userAccount.isActive() && userAccount.getAccountType().equals( UserAccountType.Administrator ) ) {
            return true;
        }

        // check if "All users" has permission first
        try {
            // "All users" is checked before the account is checked for null or inactivity. That
            // way an unknown or inactive user still gets what everyone is granted.
            UserGroupInfo userGroup = scope.getAllUsersGroup();
            if( userGroup != null && setGrantsAnyPermission( userGroup.getPermissions(), systemPermission ) ) {
                return true;
            }
        } catch( ServiceUnavailableException e ) {
            // If the user service is unavailable the check fails closed and denies access rather
            // than propagating the exception.
            return false;
        }

        if( userAccount == null || !userAccount.isActive() ) {
            return false;
        }

        // does the user have the permission?
        if( setGrantsAnyPermission( userAccount.getPermissions(), systemPermission ) ) {
            return true;
        }

        // does one of the groups have the permission?
        for( UserGroupInfo userGroup : scope.getUserGroups() ) {
            // Inactive groups grant nothing. An active group of the admin type grants every
            // permission, whatever its permission set contains.
            if( userGroup.isActive() && (setGrantsAnyPermission( userGroup.getPermissions(), systemPermission )
                || UsersAndGroups.GROUPTYPE_ADMIN.equals( userGroup.getType() )) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the given systemPermissions grant one of the required systemPermission.
     *
     * @param systemPermissions a set of all enabled permissions
     * @param systemPermission  a list of required permissions
     * @return if any of the systemPermission is granted together with all its parents
     */
    private static boolean setGrantsAnyPermission( Set<Permission> systemPermissions,
            Permission... systemPermission ) {
        // Returns early for an empty set. This also means a parentless permission is never granted
        // by an empty set.
        if( systemPermissions.isEmpty() ) {
            return false;
        }
        for( Permission perm : systemPermission ) {
            // we have to check all parents on this permission
            // if the user have one permission but no parent he have no permission to use this permission
            if( systemPermissions.contains( perm ) ) {
                boolean allParentsEnabled = true;
                String parentKey = perm.getParentKey();
                // A permission counts only if every ancestor up the parent chain is also in the
                // set. For example, if C has parent B and B has parent A, then a set holding only
                // C and B does not grant C.
                while( parentKey != null ) {
                    // The parent key is turned into a Permission (created if needed) so that it
                    // can be tested with contains().
                    Permission p = Permission.valueOfExistingOrCreate( parentKey );
                    if( !systemPermissions.contains( p ) ) {
                        allParentsEnabled = false;
                        break;
                    }
                    parentKey = p.getParentKey();
                }
                if( allParentsEnabled ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return true if system permissions are enabled. Normally users and groups have restricted permissions. Only if
     * system permissions are disabled then a user has all system permissions granted.
     *
     * @return if system permissions are enabled
     */
    public static boolean isSystemPermissionsEnabled() {
        return SYSTEMPERMISSION_ENABLED.get().booleanValue();
    }
}
