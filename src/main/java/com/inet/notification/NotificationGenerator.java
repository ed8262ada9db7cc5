package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The NotificationGenerator is a hook that can create new Notifications.
 * <p>
 * The NotificationGenerator is configured to react on a certain grouping key and period.
 * <p>
 * The implementation should uniquely identify the generator by {@link #getId()}.
 */
@JsonData
@InternalApi
public abstract class NotificationGenerator implements NotificationGeneratorPeriod {

    /**
     * Provide Id of the generator.
     * <p>
     * This id is used to avoid resend of notification to a user in the same period.
     * 
     * @return the unique id
     */
    @Nonnull
    public abstract GUID getId();

    /**
     * Get the grouping key to configure which user can get notifications from this generator.
     * 
     * @return the grouping key of the notification
     */
    public abstract String getGroupingKey();

    /**
     * Whether this generator creates notifications only for the currently logged in user.
     * 
     * @return true if only current user should get a notification from this generator
     */
    public abstract boolean isForCurrentUser();

    /**
     * Create a notification for the targeted user.
     * <p>
     * The method is called for each user that should get a notification.
     * 
     * @return the notification
     */
    @Nonnull
    public abstract Notification createNotification();

    /**
     * Reduces the list of user to targeted user by the grouping key.
     * 
     * @return a set of user ids
     */
    @Nonnull
    Set<GUID> filterUserIdsByGroupingKey() {
        // A null key is treated as "system", matching the Notification default. An empty string is
        // passed through as is.
        String key = getGroupingKey();
        if (key == null) {
            key = "system";
        }
        OrSearchExpression orSearchExpression = new OrSearchExpression();
        // Matches users whose notification settings field equals the key. There is only one
        // condition, so the OR expression behaves like a plain filter.
        orSearchExpression.add( new SearchCondition( UsersAndGroups.FIELD_NOTIFICATIONSETTINGS.getKey(), SearchCondition.SearchTermOperator.Equals, key ) );

        SearchCommand command = new SearchCommand( orSearchExpression );
        // Package-private: NotificationManager.runGenerator calls this and passes the result to
        // getTargetUserIds.
        return UserManager.getInstance().getSearchEngine().simpleSearch( command );
    }

    /**
     * Return a set of user ids to send a dispatch.
     * 
     * @param userIds subset of users, that match to grouping key as stored in the user setting
     * @return a set of user ids to start a dispatch
     */
    @Nullable
    public abstract Set<GUID> getTargetUserIds( @Nonnull Set<GUID> userIds );

}
