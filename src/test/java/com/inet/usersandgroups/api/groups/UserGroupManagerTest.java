/*
 * Tests the group manager against a test persistence and a test server: groups of the standard and
 * admin types are created, their members and permissions are changed, and the results are checked
 * both through getGroup and through the manager's search engine. Deleting a user account is
 * expected to remove that user from every group and from the members index. The predefined
 * all-users group is expected to list every account. A second test checks that an unregistered
 * group type, unknown users, unknown groups and the all-users group are refused with
 * IllegalArgumentException.
 */
package com.inet.usersandgroups.api.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.persistence.TestPersistence;
import com.inet.process.TestServer;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The user groups: kept in the persistence and found through their search index.
 */
public class UserGroupManagerTest {

    /**
     * TestPersistence and TestServer are called before getInstance so that the persistence and the
     * server are set up first; their return values are not used.
     */
    private static UserGroupManager manager() throws Exception {
        TestPersistence.get();
        TestServer.port();
        return UserGroupManager.getInstance();
    }

    @Test
    public void groupsOfTheRegisteredTypesGetAndLoseMembers() throws Exception {
        UserGroupManager groups = manager();
        UserManager users = UserManager.getInstance();
        GUID ann = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        GUID ben = users.createUserAccount( UserAccountType.Standard, new MutableUserData() ).getID();
        GUID team = groups.createGroup( UsersAndGroups.GROUPTYPE_STANDARD, "Team" ).getID();
        GUID admins = groups.createGroup( UsersAndGroups.GROUPTYPE_ADMIN, "Admins" ).getID();
        // updateMembers takes the IDs to add and then the IDs to remove. The team gets both users
        // and then loses the second, so only the first user stays, as asserted below.
        groups.updateMembers( team, Set.of( ann, ben ), Set.of() );
        groups.updateMembers( admins, Set.of( ann ), Set.of() );
        groups.updateMembers( team, Set.of(), Set.of( ben ) );
        // Granting the configuration permission to the team lets the permission condition of the
        // search below match it, while the admin group matches through its type.
        groups.updateGroupPermissions( team, Set.of( Permission.CONFIGURATION ), Set.of() );
        assertEquals( Set.of( ann ), groups.getGroup( team ).getMemberIDs() );
        // assertSame rather than assertEquals: the stored group's type must be the very registered
        // constant.
        assertSame( UsersAndGroups.GROUPTYPE_ADMIN, groups.getGroup( admins ).getType() );

        // as the notification manager finds the groups of the administrators
        OrSearchExpression search = new OrSearchExpression();
        // KeyEquals compares against the permission's key, and the type condition compares the
        // group type's name. The OR lets a group match if either condition holds.
        search.add( new SearchCondition( "permissions", SearchTermOperator.KeyEquals, Permission.CONFIGURATION.getKey() ) );
        search.add( new SearchCondition( "grouptype", SearchTermOperator.Equals, UsersAndGroups.GROUPTYPE_ADMIN.getName() ) );
        // containsAll is used rather than equals because groups created by other tests may match
        // as well.
        assertTrue( groups.getSearchEngine().simpleSearch( new SearchCommand( search ) ).containsAll( Set.of( team, admins ) ) );

        // the predefined group of all users
        UserGroupInfo all = groups.getGroup( UsersAndGroups.GROUP_ALLUSERS );
        assertEquals( "All users", all.getName() );
        // Both new accounts count as members of the all-users group without ever being added to
        // it.
        assertTrue( all.getMemberIDs().containsAll( Set.of( ann, ben ) ) );

        // the listener of the core plugin removes a deleted user from all groups
        users.deleteUserAccount( ann );
        assertTrue( groups.getGroup( team ).getMemberIDs().isEmpty() );
        assertTrue( groups.getGroup( admins ).getMemberIDs().isEmpty() );
        // The members index is updated as well, so a search for the deleted user in the members
        // field finds no group.
        assertTrue( groups.getSearchEngine().simpleSearch( new SearchCommand( "members", SearchTermOperator.Equals, ann ) ).isEmpty() );
        // The second account is removed so that it does not remain for later tests.
        users.deleteUserAccount( ben );
    }

    @Test
    public void unknownTypesGroupsAndUsersAreRefused() throws Exception {
        UserGroupManager groups = manager();
        GUID team = groups.createGroup( UsersAndGroups.GROUPTYPE_STANDARD, "Team" ).getID();
        // A GroupTypeDef that was never registered is refused, even though it is a valid object.
        assertThrows( IllegalArgumentException.class, () -> groups.createGroup( new GroupTypeDef( "unregistered" ), "x" ) );
        // Adding a newly generated GUID fails because no user account has that ID.
        assertThrows( IllegalArgumentException.class, () -> groups.updateMembers( team, Set.of( GUID.generateNew() ), Set.of() ) );
        // An unknown group ID fails even when there is nothing to add or remove.
        assertThrows( IllegalArgumentException.class, () -> groups.updateMembers( GUID.generateNew(), Set.of(), Set.of() ) );
        // Member updates of the all-users group are refused even when both sets are empty.
        assertThrows( IllegalArgumentException.class, () -> groups.updateMembers( UsersAndGroups.GROUP_ALLUSERS, Set.of(), Set.of() ) );
    }
}
