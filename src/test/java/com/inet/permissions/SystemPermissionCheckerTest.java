package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.TestUsers;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The system permissions of users, of their groups and of the group "All users".
 */
public class SystemPermissionCheckerTest {

    @Test
    public void usersHaveThePermissionsOfTheirAccountTypeAndGroups() throws Exception {
        GUID admin = TestUsers.create( UserAccountType.Administrator, "admin" + System.nanoTime(), "pw" );
        GUID user = TestUsers.create( UserAccountType.Standard, "user" + System.nanoTime(), "pw" );
        try( UserAccountScope scope = UserAccountScope.create( admin ) ) {
            assertTrue( SystemPermissionChecker.isAdministrator() );
        }
        try( UserAccountScope scope = UserAccountScope.create( user ) ) {
            assertFalse( SystemPermissionChecker.isAdministrator() );
        }
        assertFalse( SystemPermissionChecker.isAdministrator() ); // no one logged in
        Permission report = Permission.valueOfExistingOrCreate( "report" + System.nanoTime() );
        assertFalse( SystemPermissionChecker.hasAnyPermission( user, report, Permission.CONFIGURATION ) );

        // granted through a group
        UserGroupManager groups = UserGroupManager.getInstance();
        GUID editors = groups.createGroup( UsersAndGroups.GROUPTYPE_STANDARD, "Editors" ).getID();
        groups.updateGroupPermissions( editors, Set.of( report ), Set.of() );
        groups.updateMembers( editors, Set.of( user ), Set.of() );
        assertTrue( SystemPermissionChecker.hasAnyPermission( user, report, Permission.CONFIGURATION ) );
        assertFalse( SystemPermissionChecker.hasAnyPermission( user, Permission.CONFIGURATION ) );
        // a group of the type "admin" grants every permission
        GUID admins = groups.createGroup( UsersAndGroups.GROUPTYPE_ADMIN, "Admins" ).getID();
        groups.updateMembers( admins, Set.of( user ), Set.of() );
        assertTrue( SystemPermissionChecker.hasAnyPermission( user, Permission.CONFIGURATION ) );
        groups.removeUserFromAllGroups( user );
        assertFalse( SystemPermissionChecker.hasAnyPermission( user, report ) );

        // granted directly, but not to an inactive user
        UserManager.getInstance().updateUserPermissions( user, Set.of( report ), Set.of() );
        assertTrue( SystemPermissionChecker.hasAnyPermission( user, report ) );
        UserManager.getInstance().setUserAccountInactive( user );
        assertFalse( SystemPermissionChecker.hasAnyPermission( user, report ) );
    }

    @Test
    public void allUsersSystemSettingsAndSharedFeatures() throws Exception {
        GUID user = TestUsers.create( UserAccountType.Standard, "user" + System.nanoTime(), "pw" );
        Permission feature = Permission.valueOfExistingOrCreate( "feature" + System.nanoTime() );
        SystemPermissionChecker.registerSharedPermission( "sharing", Permission.CONFIGURATION );
        SystemPermissionChecker.registerSharedPermission( "sharing", feature );
        assertFalse( SystemPermissionChecker.hasAnyPermission( user, feature ) );
        assertFalse( SystemPermissionChecker.hasAnyPermission( (PermissionCheckScope)null, feature ) );
        assertFalse( SystemPermissionChecker.hasAnyPermission( user ) );
        UserGroupManager groups = UserGroupManager.getInstance();
        groups.updateGroupPermissions( UsersAndGroups.GROUP_ALLUSERS, Set.of( feature ), Set.of() );
        try {
            // everyone has the permissions of "All users", an unknown account and no login too
            assertTrue( SystemPermissionChecker.hasAnyPermission( user, feature ) );
            assertTrue( SystemPermissionChecker.hasAnyPermission( GUID.generateNew(), feature ) );
            assertTrue( SystemPermissionChecker.checkSharedAccess( "sharing" ) );
            assertFalse( SystemPermissionChecker.checkSharedAccess( "unknown" ) );
        } finally {
            groups.updateGroupPermissions( UsersAndGroups.GROUP_ALLUSERS, Set.of(), Set.of( feature ) );
        }
        assertFalse( SystemPermissionChecker.checkSharedAccess( "sharing" ) );

        // without system permissions everyone has every permission
        System.setProperty( "clearreports.config", "User/inet-test" );
        try {
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "false" );
            assertTrue( SystemPermissionChecker.isAdministrator() );
            assertTrue( SystemPermissionChecker.checkSharedAccess( "unknown" ) );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), null );
            System.clearProperty( "clearreports.config" );
        }
    }

    @Test
    public void permissionsAndTheirCategories() {
        assertSame( Permission.CONFIGURATION, Permission.valueOfExistingOrCreate( "configuration" ) );
        Permission created = Permission.valueOfExistingOrCreate( "untranslated" );
        assertSame( created, Permission.valueOfExistingOrCreate( "untranslated" ) );
        // the category of the core plugin translates the configuration permission
        PermissionCategory administration = Permission.createCategory( "administration", 6000, "com.inet.permissions.i18n.Translations", PermissionCategory.class );
        assertSame( administration, Permission.createCategory( "administration", 1, "other", PermissionCategory.class ) );
        assertEquals( "Configuration", Permission.getDisplayNameMap().get( "configuration" ) );
        assertEquals( "untranslated", Permission.getDisplayNameMap().get( "untranslated" ) );
    }
}
