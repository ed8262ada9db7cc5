package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Representation of a conditional notification generator. Generators are keyed with a string and can respond to bulk
 * target discovery and individual notification creation.
 */
@JsonData
@InternalApi
public abstract class NotificationGenerator implements NotificationGeneratorPeriod {

  /**
   * Gets the unique ID of this notification generator
   *
   * @return the unique ID of this notification generator
   */
  @Nonnull
  public abstract GUID getId();

  /**
   * Gets the grouping key of this notification generator
   *
   * @return the grouping key of this notification generator
   */
  public abstract String getGroupingKey();

  /**
   * Whether this generator is only used for the current user
   *
   * @return true if only the current user is affected, false otherwise
   */
  public abstract boolean isForCurrentUser();

  /**
   * Creates a notification for the current user.
   *
   * @return Created notification
   */
  @Nonnull
  public abstract Notification createNotification();

  /**
   * Filters the list of all user ids to those the condition is applicable to.
   *
   * @return filtered list of user ids.
   */
  @Nonnull
  Set<GUID> filterUserIdsByGroupingKey() {
    // A null grouping key is searched as "system", the same key PermissionNotificationGenerator
    // returns, so keyless generators reach users who enabled the system group.
    String groupingKey = getGroupingKey();
    if (groupingKey == null) {
      groupingKey = "system";
    }

    // Matches users whose notification settings field equals the grouping key; the result is the
    // pre-filtered set handed to getTargetUserIds.
    SearchCommand command = new SearchCommand(UsersAndGroups.FIELD_NOTIFICATIONSETTINGS.getKey(),
                                              SearchCondition.SearchTermOperator.Equals,
                                              groupingKey);
    // Waits up to 60 for plugin initialisation so the user search engine is ready; the search runs
    // even if that wait ends first.
    ServerPluginManager.getInstance().waitOnInitState( 60 );
    return UserManager.getInstance().getSearchEngine().simpleSearch(command);
  }

  /**
   * Applies the generator conditions to a list of filtered target users.
   *
   * @param preFilteredUserIds users that have activated the notification group generating this
   *          notification
   * @return final list of users that match the filter conditions of this generator
   */
  @Nullable
  public abstract Set<GUID> getTargetUserIds(@Nonnull Set<GUID> preFilteredUserIds);

}
