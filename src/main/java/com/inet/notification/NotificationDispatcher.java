package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;

/**
 * Provides a connection between the notification management and a service to deliver notifications.
 */
@InternalApi
public interface NotificationDispatcher extends NamedExtension {

    /**
     * Get the display name of the NotificationDispatcher.
     * 
     * @return the display name
     */
    public String getDisplayName();

    /**
     * Dispatch a {@link Notification} to the given user.
     * 
     * @param targetuser the target user
     * @param notification the notification
     */
    public void dispatchNotification( GUID targetuser, Notification notification );

    /**
     * Whether this dispatcher is used for web notifications.
     * 
     * @return true if this notification channel is for web notifications
     */
    default public boolean isForWebNotifications() {
        // NotificationManager skips web dispatchers when delivering generated notifications, and
        // web dispatchers are active by default when the user has no setting.
        return false;
    }
    
    /**
     * Check if this notification dispatch is available.
     * 
     * @return true if this dispatcher is available
     */
    default public boolean isAvailable() {
        // By default a dispatcher reports itself as unavailable; an implementation must override
        // this to be offered.
        return false;
    }

}
