package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Delivers notifications outside the web clients: into the server log "Notification", one line for each notification
 * and user. Like every external dispatcher it is off until the user switches it on for a group of notifications; the
 * notifications of the generators reach only such dispatchers.
 */
@InternalApi
public class LogNotificationDispatcher implements NotificationDispatcher {

    /**
     * The name of this dispatcher in the notification settings of the users.
     */
    public static final String  NAME   = "log";

    /**
     * All dispatched notifications go to the one logger named "Notification".
     */
    private static final Logger LOGGER = LogManager.getLogger( "Notification" );

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return NotificationManager.I18N.getMsg( "dispatcher.log" );
    }

    /**
     * Write the notification for the user into the log, as a status message, which the log writes at every level.
     */
    @Override
    public void dispatchNotification( GUID targetuser, Notification notification ) {
        // The line holds the target user and the grouping key, so entries can be traced back to a
        // user and a group.
        LOGGER.status( "Notification for " + targetuser + " [" + notification.getGroupingKey() + "]: " + notification.getTitle() + " - "
                        + notification.getMessage() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        // This dispatcher needs no configuration, so it is always available.
        return true;
    }
}
