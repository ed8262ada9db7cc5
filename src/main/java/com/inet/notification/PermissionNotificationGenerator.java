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
 * Implementation for the {@link NotificationGenerator} interface which only
 * dispatches notifications to users with the given permissions.
 */
@InternalApi
public abstract class PermissionNotificationGenerator extends NotificationGenerator
{

  /**
   * Checked as a whole by isForCurrentUser; an empty array from the varargs constructor reaches
   * the search builders with no permission conditions.
   */
  private final Permission[] permissions;

  /**
   * create a notification for checking the {@link Permission#CONFIGURATION CONFIGURATION} permission
   */
  public PermissionNotificationGenerator()
  {
    this(Permission.CONFIGURATION);
  }

  /**
   * create a notification for checking the given permission
   *
   * @param permissions the {@link Permission} to check
   */
  public PermissionNotificationGenerator( Permission... permissions )
  {
    this.permissions = permissions;
  }

  /**
   * @return a static string to be able to find the generator later
   */
  @Override
  public String getGroupingKey()
  {
    // Same key as SystemNotificationGroup.GROUPINGKEY, so these notifications fall into the system
    // group.
    return "system";
  }

  @Override
  public boolean isForCurrentUser()
  {
    return SystemPermissionChecker.checkAccess( permissions );
  }

  @Override
  public Set<GUID> getTargetUserIds( Set<GUID> preFilteredUserIds )
  {
    UserGroupManager userGroupManager = UserGroupManager.getInstance();
    UserGroupInfo users = userGroupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
    List<Permission> permissionList = Arrays.asList( permissions );
    // When system permissions are switched off, or the all-users group already holds one of the
    // permissions, every pre-filtered user qualifies and the group searches are skipped.
    boolean all = !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get().booleanValue()
        || users.getPermissions().stream().anyMatch( p -> permissionList.contains( p ) );
    if( all )
    {
      // all can receive the message
      return preFilteredUserIds;
    }
    // Members of groups that hold a permission or are of the admin group type qualify, intersected
    // with the pre-filtered ids.
    Set<GUID> userIds = new HashSet<>();
    // admins and other roles can always receive the message
    for( GUID guid : userGroupManager.getSearchEngine().simpleSearch( buildSearchCommand( true ) ) )
    {
      UserGroupInfo group = userGroupManager.getGroup( guid );
      if( group != null )
      {
        userIds.addAll( group.getMemberIDs() );
      }
    }
    // restrict the matching objects to the given list
    userIds.retainAll( preFilteredUserIds );

    // guests and normal users without security permissions can only receive the message if directly set.
    UserManager userManager = UserManager.getInstance();
    SearchCommand searchCommand = buildSearchCommand( false );
    // Index 0 puts the pre-filter in front of the OR conditions so that only the given ids are
    // searched; added after the group step, so those users are never dropped by the retainAll.
    searchCommand.getSearchExpression().add( 0, new PrefilteredSearchExpression( preFilteredUserIds ) );
    userIds.addAll( userManager.getSearchEngine().simpleSearch( searchCommand ) );

    return userIds;
  }

  /**
   * Builds one OR over the permission keys plus an administrator match: the admin group type for
   * group searches, the Administrator account type for user searches.
   */
  private SearchCommand buildSearchCommand( boolean group )
  {
    OrSearchExpression searchExpression = new OrSearchExpression();
    if( group )
    {
      for( Permission permission : permissions )
      {
        searchExpression.add(
            new SearchCondition( "permissions", SearchCondition.SearchTermOperator.KeyEquals, permission.getKey() ) );
      }
      searchExpression.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals,
                                                 UsersAndGroups.GROUPTYPE_ADMIN.getName() ) );
    }
    else
    {
      for( Permission permission : permissions )
      {
        searchExpression.add(
            new SearchCondition( "permissions", SearchCondition.SearchTermOperator.KeyEquals, permission.getKey() ) );
      }
      searchExpression.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals,
                                                 UserAccountType.Administrator.name() ) );
    }
    return new SearchCommand( searchExpression );
  }

}
