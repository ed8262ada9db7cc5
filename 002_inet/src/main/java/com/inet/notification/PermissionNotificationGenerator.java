/*
 * Notifies only users who hold at least one of the configured permissions, under the fixed
 * grouping key "system". getTargetUserIds narrows a given pre-filtered user set: everyone passes
 * when system permissions are disabled or the all-users group holds a matching permission.
 * Otherwise the result joins members of active admin groups, trimmed to the pre-filtered set, with
 * accounts found by a search seeded with that set. buildAdminSearchCommand builds the OR
 * conditions for both the group search and the user search.
 */
package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A base class for simple notification generators, that only notify users with specified permissions.
 */
@InternalApi
public abstract class PermissionNotificationGenerator extends NotificationGenerator {

  /**
   * Holding any one of these permissions qualifies a user; the varargs array is stored as passed,
   * not copied.
   */
  private final Permission[] permissions;

  /**
   * Create a new PermissionNotificationGenerator with the default permission {@link Permission#CONFIGURATION}
   */
  public PermissionNotificationGenerator() {
    this(Permission.CONFIGURATION);
  }

  /**
   * Create a new PermissionNotificationGenerator with the given permissions. The notification status is for all users
   * with at least one of theses permission.
   *
   * @param permissions the permissions used for notifying
   */
  public PermissionNotificationGenerator(Permission... permissions) {
    this.permissions = permissions;
  }

  @Override
  public String getGroupingKey() {
    return "system";
  }

  @Override
  public boolean isForCurrentUser() {
    return SystemPermissionChecker.checkAccess(permissions);
  }

  @Override
  public Set<GUID> getTargetUserIds(Set<GUID> preFilteredUserIds) {
    UserGroupManager groupManager = UserGroupManager.getInstance();
    UserGroupInfo allusersGroup = groupManager.getGroup(UsersAndGroups.GROUP_ALLUSERS);

    List<Permission> permissionList = Arrays.asList(permissions);
    // When system permissions are disabled this is true without reading the group's permissions.
    // Example: with permissions {CONFIGURATION} and an all-users group holding CONFIGURATION, the
    // method returns the preFilteredUserIds instance unchanged.
    boolean allusersHasSystemPermission =
                                        !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get()
                                                                 || allusersGroup.getPermissions()
                                                                                 .stream()
                                                                                 .anyMatch(p -> permissionList.contains(p));
    if (allusersHasSystemPermission) {
      // if the default user group has the permission, then any user has and must be notified
      return preFilteredUserIds;
    }

    // search for administrators
    Set<GUID> adminUserIds = new HashSet<>();
    SearchCommand adminGroupSearch = buildAdminSearchCommand(true);
    Set<GUID> adminGroupIDs = groupManager.getSearchEngine().simpleSearch(adminGroupSearch);
    // Inactive groups and IDs whose group lookup returns null contribute no members.
    for (GUID adminGroupId : adminGroupIDs) {
      UserGroupInfo adminGroup = groupManager.getGroup(adminGroupId);
      if (adminGroup != null && adminGroup.isActive()) {
        adminUserIds.addAll(adminGroup.getMemberIDs());
      }
    }

    // Group membership knows nothing of the pre-filtered set, so the members are trimmed to it
    // here.
    adminUserIds.retainAll(preFilteredUserIds);

    UserManager userManager = UserManager.getInstance();
    SearchCommand adminUserSearch = buildAdminSearchCommand(false);
    // The pre-filtered set goes first in the command's expression list, ahead of the OR of admin
    // conditions, so the account search starts from those users.
    adminUserSearch.getSearchExpression().add(0, new PrefilteredSearchExpression(preFilteredUserIds));
    adminUserIds.addAll(userManager.getSearchEngine().simpleSearch(adminUserSearch));
    return adminUserIds;
  }

  /**
   * Builds one OR of a KeyEquals "permissions" condition per permission plus one type condition:
   * admin group type when groups is true, Administrator account type otherwise. Example: two
   * permissions yield three conditions.
   */
  private SearchCommand buildAdminSearchCommand(boolean groups) {
    OrSearchExpression adminExpression = new OrSearchExpression();
    if (groups) {
      for (Permission permission : permissions) {
        adminExpression.add(new SearchCondition("permissions",
                                                SearchCondition.SearchTermOperator.KeyEquals,
                                                permission.getKey()));
      }
      adminExpression.add(new SearchCondition("grouptype",
                                              SearchCondition.SearchTermOperator.Equals,
                                              UsersAndGroups.GROUPTYPE_ADMIN.getName()));
    } else {
      for (Permission permission : permissions) {
        adminExpression.add(new SearchCondition("permissions",
                                                SearchCondition.SearchTermOperator.KeyEquals,
                                                permission.getKey()));
      }
      adminExpression.add(new SearchCondition("useraccounttype",
                                              SearchCondition.SearchTermOperator.Equals,
                                              UserAccountType.Administrator.name()));
    }
    return new SearchCommand(adminExpression);
  }
}
