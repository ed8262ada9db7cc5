package com.inet.notification;

import com.inet.annotations.InternalApi;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;

/**
 * Delivers notifications to the web clients of the user, as the websocket event {@value #EVENT} with the notification
 * as data. Active by default, unless the group of the notification says otherwise.
 */
@InternalApi
public class WebNotificationDispatcher implements NotificationDispatcher {

    /**
     * The name of this dispatcher in the notification settings of the users.
     */
    public static final String NAME  = "web";

    /**
     * The name of the websocket event that carries a notification.
     */
    public static final String EVENT = "notification";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtensionName() {
        // Settings are looked up by this name, so changing NAME detaches the web entries already
        // stored in users' settings.
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return NotificationManager.I18N.getMsg( "dispatcher.web" );
    }

    /**
     * Push the notification to every connection of the user; a user without connection gets nothing.
     */
    @Override
    public void dispatchNotification( GUID targetuser, Notification notification ) {
        // The event data is passed as a supplier, so it is only created when the handler calls it.
        WebSocketEventHandler.getInstance().sendEvent( targetuser, () -> new WebSocketEventData( EVENT, notification ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isForWebNotifications() {
        // True makes the manager skip this dispatcher for generated notifications, and makes the
        // search tokenizer ignore its settings.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        return true;
    }
}
